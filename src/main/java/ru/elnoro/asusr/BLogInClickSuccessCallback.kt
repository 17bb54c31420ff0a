package ru.elnoro.asusr

import android.content.Intent
import androidx.core.content.edit

internal class BLogInClickSuccessCallback(
        private val activity: LogInActivity
) : (Unit) -> Unit {
    override operator fun invoke(it: Unit) {
        // commit = true writes synchronously, so the values are stored before the activity
        // finishes.
        LogInActivity.spCookies.edit(commit = true) {
            putString("PHPSESSID", LogInActivity.cookies.getString("PHPSESSID"))
        }
        LogInActivity.spUserCredentials.edit(commit = true) {
            putString("login", LogInActivity.userLogin)
            putString("password", LogInActivity.userPassword)
        }

        val intent = Intent(activity, MainActivity::class.java)
        if (activity.todoIdFromIntent != null) intent.putExtra("todo_id", activity.todoIdFromIntent!!)
        activity.startActivity(intent)
        activity.finish()
    }
}
