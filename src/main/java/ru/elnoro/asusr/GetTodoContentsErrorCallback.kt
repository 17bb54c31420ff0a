/*
 * Stores the server's error code and message in the shared result, overwriting any value, unlike
 * the completion callback.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

internal class GetTodoContentsErrorCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : Function2<Int, String, Unit> {
    override fun invoke(responseCode: Int, errorMessage: String) {
        result.element = LogInActivity.ServerResponseHeader(responseCode, errorMessage)
    }
}
