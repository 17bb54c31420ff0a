/*
 * Wraps an authentication failure callback. For one response status it first clears the user
 * fields and the stored credentials. It then forwards to the wrapped callback, which is skipped
 * when it is null.
 */
package ru.elnoro.asusr

internal class AuthenticateUserFailCallback(
        private val responseHeader: LogInActivity.ServerResponseHeader,
        private val onFailCallback: ((Unit) -> Unit)?
) : (Unit) -> Unit {
    override operator fun invoke(it: Unit) {
        // Status -30 drops the stored user and credentials
        if (responseHeader.status == -30) {
            LogInActivity.userFullName = null
            LogInActivity.userLogin = null
            LogInActivity.userPassword = null

            with(LogInActivity.spUserCredentials.edit()) {
                remove("login")
                remove("password")
                apply()
            }
        }

        onFailCallback?.invoke(Unit)
    }
}
