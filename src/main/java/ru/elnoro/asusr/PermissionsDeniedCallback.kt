/*
 * Shows a message naming the denied permission codes, using the fragment's context, so the
 * fragment must be attached.
 */
package ru.elnoro.asusr

import ru.elnoro.message.PermissionsDeniedMessage

internal class PermissionsDeniedCallback(private val fragment: TodoContentsFragment) :
    Function1<Array<Int>, Unit> {
    override fun invoke(deniedPermissions: Array<Int>) {
        PermissionsDeniedMessage(
            fragment.requireContext(),
            deniedPermissions
        ).show()
    }
}
