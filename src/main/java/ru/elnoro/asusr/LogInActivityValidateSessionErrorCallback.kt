/*
 * Stores the server's error code and message as the shared result, overwriting any earlier one.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

class LogInActivityValidateSessionErrorCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader>) : (Int, String) -> Unit{
    override fun invoke(error_code: Int, message: String) {
        result.element = LogInActivity.ServerResponseHeader(error_code, message)
    }
}
