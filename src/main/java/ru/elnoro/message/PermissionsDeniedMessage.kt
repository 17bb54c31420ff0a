/*
 * Shows a non-cancelable alert listing permissions the user refused, built from an intro string
 * plus one bullet line per known request code, with an OK button and a button that opens this
 * app's system settings page.
 */
package ru.elnoro.message

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class PermissionsDeniedMessage(
    private val context: Context,
    private val deniedPermissions: Array<Int>,
    private val okButtonListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null
) : Message(context) {

    /**
     * Отображение сообщения об отклонённых запросах разрешений
     */
    public override fun show() {
        super.show()
        // Each request code becomes a line made of a blank line, a dash and a string resource;
        // codes not listed map to an empty string and add nothing.
        val messageText = StringBuilder().append(
            this.context.getString(R.string.msg_grant_following_permissions_later)
        ).append(this.deniedPermissions.mapIndexed { index, currentValue ->
            val endSymbol = if (index < (this.deniedPermissions.size - 1)) 0x003B else 0x002E
            // Коды запросов разрешений
            when (currentValue) {
                // The last element ends with character 0x002E and every earlier one with 0x003B;
                // for three codes, indices 0 and 1 get 0x003B and index 2 gets 0x002E.
                1000 -> "\n\n - ${this.context.getString(R.string.msg_pt_media_storage)}${endSymbol.toChar()}"
                // Codes 1001 and 1002 produce the same camera line.
                1001,
                1002 -> "\n\n - ${this.context.getString(R.string.msg_pt_camera)}${endSymbol.toChar()}"
                1003 -> "\n\n - ${this.context.getString(R.string.msg_pt_audio_recording)}${endSymbol.toChar()}"
                1004 -> "\n\n - ${this.context.getString(R.string.msg_pt_location_data)}${endSymbol.toChar()}"
                else -> ""
            }
        }.joinToString(""))
        message.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(this.context.getString(R.string.mt_permissions_denied))
        this.message.setMessage(messageText.toString())
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->
                if (this.okButtonListener == null) {
                    dialog.cancel()
                } else {
                    this.okButtonListener.invoke(dialog, which)
                }
            }
        // The neutral button cancels the dialog, then starts the application details settings
        // screen for this package through a package: URI.
        message.setNeutralButton(R.string.mb_go_to_settings) { dialog, _ ->
            dialog.cancel()
            this.context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${this.context.packageName}")
                )
            )
        }

        this.message.create().show()
    }
}
