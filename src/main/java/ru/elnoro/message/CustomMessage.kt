/*
 * Shows a non-cancelable dialog with a caller-chosen icon, title and text, picking its buttons
 * from which listeners were passed: an OK and Cancel pair, a Yes and No pair, or a lone button
 * that cancels.
 */
package ru.elnoro.message

import android.content.Context
import android.content.DialogInterface

class CustomMessage(
    context: Context,
    private val icon: Int,
    private val title: String,
    private val text: String,
    private val okButtonTextId: Int? = null,
    private val okButtonListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    private val cancelButtonListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    private val yesButtonListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    private val noButtonListener: ((dialog: DialogInterface, which: Int) -> Unit)? = null,
    private val showNegativeButton: Boolean = true
) :
    Message(context) {

    public override fun show() {
        super.show()

        // The custom button text is used only by the lone-button and OK branches; the Yes branch
        // always uses its own string.
        val btnTextId = this.okButtonTextId ?: android.R.string.ok
        this.message.setIcon(this.icon)
            .setTitle(this.title)
            .setMessage(this.text)

        // Branches are checked in order, so when both okButtonListener and yesButtonListener are
        // given the OK branch wins and the yes and no listeners are never attached.
        when {
            (this.okButtonListener == null) && (this.yesButtonListener == null) -> {
                // Reached only with neither listener; showNegativeButton has no effect here, so
                // the dialog has exactly one button.
                this.message.setPositiveButton(btnTextId) { dialog, _ ->
                    dialog.cancel()
                }
            }
            (this.okButtonListener != null) -> {
                this.message.setPositiveButton(btnTextId) { dialog, which ->
                    this.okButtonListener.invoke(dialog, which)
                }
                // When shown, Cancel calls cancelButtonListener if set, or otherwise cancels the
                // dialog.
                if (this.showNegativeButton) {
                    message.setNegativeButton(android.R.string.cancel) { dialog, which ->
                        if (this.cancelButtonListener == null) {
                            dialog.cancel()
                        } else {
                            this.cancelButtonListener.invoke(dialog, which)
                        }
                    }
                }
            }
            else -> {
                // Reached only when okButtonListener is null and yesButtonListener is not, so the
                // non-null assertion below holds.
                this.message.setPositiveButton(R.string.mb_yes) { dialog, which ->
                    this.yesButtonListener!!.invoke(dialog, which)
                }
                if (this.showNegativeButton) {
                    message.setNegativeButton(R.string.mb_no) { dialog, which ->
                        if (this.noButtonListener == null) {
                            dialog.cancel()
                        } else {
                            this.noButtonListener.invoke(dialog, which)
                        }
                    }
                }
            }
        }

        this.message.create().show()
    }
}
