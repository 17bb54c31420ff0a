package ru.elnoro.asusr

import ru.elnoro.message.PermissionsDeniedMessage

// Shows a message listing the permissions the user denied
internal class DeniedPermissionsHandler(private val fragment: TodosFragment) : (Array<Int>) -> Unit {
    override fun invoke(deniedPermissions: Array<Int>) {
        // requireContext throws if the fragment is not currently attached to a context.
        PermissionsDeniedMessage(fragment.requireContext(), deniedPermissions).show()
    }
}
