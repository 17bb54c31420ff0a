/*
 * Failure callback for the log-out request that stores the given code and error message as the
 * shared result header.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

internal class LogOutFailureCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>) : ((Int, String) -> Unit) {
    override fun invoke(i: Int, errorMessage: String) {
        result.element = LogInActivity.ServerResponseHeader(i, errorMessage)
    }
}
