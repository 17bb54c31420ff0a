/*
 * Shows a fixed non-cancelable alert saying the connection failed; its single OK button runs the
 * optional listener or, without one, cancels the dialog.
 */
package ru.elnoro.message

import android.content.Context
import android.content.DialogInterface

class ConnectionErrorMessage(
    context: Context,
    private val okButtonListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null
) :
    Message(context) {

    public override fun show() {
        super.show()

        this.message.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.mt_connection_error)
        this.message.setMessage(R.string.msg_unable_to_connect)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->
                if (this.okButtonListener == null) {
                    dialog.cancel()
                } else {
                    this.okButtonListener.invoke(dialog, which)
                }
            }
        // Builds a new dialog from the instance's builder and displays it, so each call to show()
        // opens another dialog.
        this.message.create().show()
    }
}
