package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

internal class GetTodoContentsCompletionCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : Function2<Boolean, Exception?, Unit> {
    override fun invoke(isSuccess: Boolean, e: Exception?) {
        // Fallback only: headers from the other callbacks win. Success maps to status 0, failure
        // to -1000 with the exception message.
        if (result.element != null) {
            return
        }
        result.element = LogInActivity.ServerResponseHeader(
            if (isSuccess) 0 else -1000,
            if (isSuccess) "" else e?.message.orEmpty()
        )
    }
}
