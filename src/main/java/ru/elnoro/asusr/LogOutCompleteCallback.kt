/*
 * Completion callback for the log-out request that writes to the shared result holder only if
 * nothing is stored there yet.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import ru.elnoro.http_request.HttpRequest

internal class LogOutCompleteCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>) : ((Boolean, Exception?) -> Unit) {
    override fun invoke(responseCodeRetrieved: Boolean, e: Exception?) {
        // A header already stored by the success or failure callback is kept; otherwise OK or a
        // connection error with the exception message is stored.
        if (result.element != null) return
        result.element = LogInActivity.ServerResponseHeader(if (responseCodeRetrieved) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR, if (responseCodeRetrieved) "" else e?.message.orEmpty())
    }
}
