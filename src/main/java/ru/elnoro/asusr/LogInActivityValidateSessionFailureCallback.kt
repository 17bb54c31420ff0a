/*
 * Turns the bare outcome of the session request into a header for the polling loop in
 * LogInActivityValidateSessionRequest.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import ru.elnoro.http_request.HttpRequest

class LogInActivityValidateSessionFailureCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader>) : (Boolean, Exception?) -> Unit{
    // Only sets a result if no other callback has set one already
    override fun invoke(isSuccessful: Boolean, e: Exception?) {
        result.element?.let { return }
        val errorCode: Int
        val message: String
        // A finished request with nothing stored gets HttpRequest.RS_OK and an empty message. A
        // failed one gets RS_CONNECTION_ERROR with the exception's message, or an empty one if
        // there is none.
        if (isSuccessful) {
            errorCode = HttpRequest.RS_OK
            message = ""
        } else {
            errorCode = HttpRequest.RS_CONNECTION_ERROR
            message =  e?.message.orEmpty()
        }
        result.element = LogInActivity.ServerResponseHeader(errorCode, message)
    }
}
