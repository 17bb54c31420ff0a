/*
 * Wraps a success callback so that the PHPSESSID from LogInActivity.cookies is saved to spCookies
 * before the wrapped callback runs.
 */
package ru.elnoro.asusr

internal class AuthenticateUserSuccessCallback(
    private val onSuccessCallback: (Unit) -> Unit
) : (Unit) -> Unit {
    override operator fun invoke(it: Unit) {
        with(LogInActivity.spCookies.edit()) {
            putString("PHPSESSID", LogInActivity.cookies.getString("PHPSESSID"))
            apply()
        }

        onSuccessCallback(Unit)
    }
}
