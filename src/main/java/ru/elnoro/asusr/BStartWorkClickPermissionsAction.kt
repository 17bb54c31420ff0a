/*
 * Dialog button handler that closes the permissions dialog, then asks for location permission and
 * stores the returned request on the fragment; the result goes to the fragment's
 * permissionsRequestResult callback.
 */
package ru.elnoro.asusr

import android.content.DialogInterface

import ru.elnoro.permissions.Permissions

internal class BStartWorkClickPermissionsAction(private val todosFragment: TodosFragment) : ((DialogInterface, Int) -> Unit) {
    override fun invoke(diAboutPermissions: DialogInterface, i: Int) {
        diAboutPermissions.cancel()
        todosFragment.requestedPermissions = Permissions(todosFragment.requireContext(), arrayOf(Permissions.PT_LOCATION_DATA)).request(todosFragment.permissionsRequestResult)
    }
}
