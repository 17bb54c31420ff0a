package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import ru.elnoro.http_request.HttpRequest

class UserTodosFailureCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : (Boolean, Exception?) -> Unit {
    override fun invoke(isSuccess: Boolean, exception: Exception?) {
        // Keeps any result already set. Success gives status 0 with empty text, anything else
        // gives -1000.
        if (result.element != null) return
        result.element = LogInActivity.ServerResponseHeader(
            if (isSuccess) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR,
            if (isSuccess) "" else exception?.message.orEmpty()
        )
    }
}
