/*
 * Stores the server's error status code and description as the result header, which ends the
 * loader's wait.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

class UserTodosErrorCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : (Int, String) -> Unit {
    override fun invoke(statusCode: Int, statusDescription: String) {
        result.element = LogInActivity.ServerResponseHeader(statusCode, statusDescription)
    }
}
