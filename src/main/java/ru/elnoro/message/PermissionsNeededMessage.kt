/*
 * Shows a non-cancelable info dialog asking the user to grant the listed permission types, one
 * bullet line per known type, with a single OK button whose listener is required.
 */
package ru.elnoro.message

import android.content.Context
import android.content.DialogInterface

class PermissionsNeededMessage(
    private val context: Context,
    private val permissionTypes: Array<Int>,
    private val okButtonListener: (dialog: DialogInterface, which: Int) -> Unit
) :
    Message(context) {

    /**
     * Отображение сообщения о необходимости разрешений
     */
    public override fun show() {
        super.show()

        // Same message layout as the denied-permissions dialog, but keyed by types 0 to 4 rather
        // than request codes; any other value contributes an empty string.
        val messageText =
            StringBuilder().append(
                this.context.getString(R.string.msg_grant_following_permissions)
            ).append(
                this.permissionTypes.mapIndexed { index, currentValue ->
                    val endSymbol = if (index < (this.permissionTypes.size - 1)) 0x003B else 0x002E
                    // Типы разрешений
                    when (currentValue) {
                        // Entries before the last end with 0x003B and the last with 0x002E, so a
                        // single type 3 yields one line ending in 0x002E.
                        0 -> "\n\n - ${this.context.getString(R.string.msg_pt_media_storage)}${endSymbol.toChar()}"
                        1,
                        2 -> "\n\n - ${this.context.getString(R.string.msg_pt_camera)}${endSymbol.toChar()}"
                        3 -> "\n\n - ${this.context.getString(R.string.msg_pt_audio_recording)}${endSymbol.toChar()}"
                        4 -> "\n\n - ${this.context.getString(R.string.msg_pt_location_data)}${endSymbol.toChar()}"
                        else -> {
                            ""
                        }
                    }
                }.joinToString("")
            )

        this.message.setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.mt_permissions_needed)
        // There is no default action here: OK always runs the caller's listener.
        this.message.setMessage(messageText.toString())
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->
                this.okButtonListener.invoke(dialog, which)
            }

        this.message.create().show()
    }
}
