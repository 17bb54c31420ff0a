package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

internal class LogOutCompleteCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>) : ((Boolean, Exception?) -> Unit) {
    override fun invoke(responseCodeRetrieved: Boolean, e: Exception?) {
        // A header from success or failure wins; completion only fills an empty result.
        if (result.element != null) return
        // No response code yields status -1000 with the exception's message.
        result.element = LogInActivity.ServerResponseHeader(if (responseCodeRetrieved) 0 else -1000, if (responseCodeRetrieved) "" else e?.message.orEmpty())
    }
}
