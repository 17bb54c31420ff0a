/*
 * Sets the shared result on completion only when no earlier callback has, so a stored success or
 * error header is kept. Failure gives RS_CONNECTION_ERROR with the exception message, or empty.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import ru.elnoro.http_request.HttpRequest

internal class GetTodoContentsCompletionCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : Function2<Boolean, Exception?, Unit> {
    override fun invoke(isSuccess: Boolean, e: Exception?) {
        if (result.element != null) {
            return
        }
        result.element = LogInActivity.ServerResponseHeader(
            if (isSuccess) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR,
            if (isSuccess) "" else e?.message.orEmpty()
        )
    }
}
