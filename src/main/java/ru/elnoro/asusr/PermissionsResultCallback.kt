package ru.elnoro.asusr

import ru.elnoro.permissions.Permissions

class PermissionsResultCallback(
    private val fragment: TodosFragment
) : (Array<Int>) -> Unit {
    /**
     * Codes other than 1004 in the array are ignored.
     */
    override fun invoke(grantedPermissions: Array<Int>) {
        // 1004 is the request code whose grant lets the work start
        if (Permissions.PRC_LOCATION_DATA in grantedPermissions)
            fragment.startWork()
    }
}
