/*
 * Success callback for the log-out request that stores the server's "status" and "message" fields
 * as the shared result header and ignores its second JSON argument.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class LogOutCookieSuccessCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>) : ((JSONObject, JSONObject) -> Unit) {
    override fun invoke(response: JSONObject, unused: JSONObject) {
        result.element = LogInActivity.ServerResponseHeader(response.getInt("status"), response.getString("message"))
    }
}
