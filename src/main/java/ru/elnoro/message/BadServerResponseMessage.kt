/*
 * Shows a non-cancelable alert whose text is the server's response, with one OK button that runs
 * the optional listener or cancels the dialog.
 */
package ru.elnoro.message

import android.content.Context
import android.content.DialogInterface

/**
 * Сообщение с информацией об ошибке, полученной от сервера
 */
class BadServerResponseMessage(
    context: Context,
    private val responseText: String,
    private val okButtonListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null
) :
    Message(context) {

    /**
     * Отображение сообщения об ошибке на сервере
     */
    public override fun show() {
        // Runs first so the base class marks the builder non-cancelable before it is configured
        // and built.
        super.show()

        this.message.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.mt_bad_server_response)
        this.message.setMessage(this.responseText)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->
                if (this.okButtonListener == null) {
                    // With no listener supplied, OK simply cancels the dialog; otherwise the
                    // listener gets the dialog and the button index instead.
                    dialog.cancel()
                } else {
                    this.okButtonListener.invoke(dialog, which)
                }
            }
        this.message.create().show()
    }
}
