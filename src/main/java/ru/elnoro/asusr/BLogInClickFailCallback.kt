/*
 * Restores the log-in form after a failed button sign-in. It clears the user fields held on
 * LogInActivity, hides the progress bar, resets the sender button's text and re-enables it, and
 * re-enables every text input passed in.
 */
package ru.elnoro.asusr

import android.view.View
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText

internal class BLogInClickFailCallback(
        private val activity: LogInActivity,
        private val sender: Button,
        private vararg val textInputs: TextInputEditText
) : (Unit) -> Unit {
    override operator fun invoke(it: Unit) {
        LogInActivity.userFullName = null
        LogInActivity.userLogin = null
        LogInActivity.userPassword = null

        activity.binding.pbLoggingIn.visibility = View.GONE
        sender.text = activity.getString(R.string.b_log_in)
        sender.isEnabled = true
        for (textInput in textInputs) {
            textInput.isEnabled = true
        }
    }
}
