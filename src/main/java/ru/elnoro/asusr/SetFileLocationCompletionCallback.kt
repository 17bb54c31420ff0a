/*
 * Stores a fallback ServerResponseHeader in the shared result, letting setFileLocation's polling
 * loop stop when neither the success nor the error callback set one.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import ru.elnoro.http_request.HttpRequest

class SetFileLocationCompletionCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : (Boolean, Exception?) -> Unit {
    override fun invoke(responseAsExpected: Boolean, error: Exception?) {
        // Keep a result already stored by the success or error callback
        if (result.element != null) return
        val errCode: Int = if (responseAsExpected) { HttpRequest.RS_OK } else HttpRequest.RS_CONNECTION_ERROR
        // orEmpty turns a null error or a null message into an empty string, so the header message
        // is never null.
        val errMessage: String? = if (responseAsExpected) { "" } else error?.message
        result.element =
            LogInActivity.ServerResponseHeader(errCode, errMessage.orEmpty())
    }
}
