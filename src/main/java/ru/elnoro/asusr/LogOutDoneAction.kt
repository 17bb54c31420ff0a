/*
 * Runs after a log-out has gone through. It clears the session cookie, login and password from
 * memory and from shared preferences, then opens the log-in screen and finishes the current
 * activity.
 */
package ru.elnoro.asusr

import android.content.Intent

internal class LogOutDoneAction(private val todosFragment: TodosFragment) : ((Unit) -> Unit) {
    override fun invoke(it: Unit) {
        LogInActivity.cookies.remove("PHPSESSID")
        val spCookiesEditor = LogInActivity.spCookies.edit()
        spCookiesEditor.remove("PHPSESSID")
        spCookiesEditor.apply()
        LogInActivity.userLogin = null
        LogInActivity.userPassword = null
        val spUserCredentialsEditor = LogInActivity.spUserCredentials.edit()
        spUserCredentialsEditor.remove("login")
        spUserCredentialsEditor.remove("password")
        spUserCredentialsEditor.apply()
        todosFragment.startActivity(Intent(todosFragment.activity, LogInActivity::class.java))
        // If the fragment has no activity, the safe call does nothing and no activity is finished.
        todosFragment.activity?.finish()
    }
}
