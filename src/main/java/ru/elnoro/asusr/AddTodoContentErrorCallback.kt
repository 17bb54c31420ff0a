/*
 * Stores the server's response code and error message unchanged in the shared result, replacing
 * any earlier value.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

class AddTodoContentErrorCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : (Int, String) -> Unit {
    override fun invoke(responseCode: Int, errorMessage: String) {
        result.element = LogInActivity.ServerResponseHeader(responseCode, errorMessage)
    }
}
