/*
 * Copies the response's status and message into the shared result. getInt or getString throws
 * JSONException if either key is missing, which leaves the result unset.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class SetFileLocationSuccessCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(response: JSONObject, responseCookies: JSONObject) {
        val status: Int = response.getInt("status")
        val message: String = response.getString("message")
        result.element = LogInActivity.ServerResponseHeader(status, message)
    }
}
