package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Turns a parsed reply into the shared result; the reply must carry "status" and "message", or
 * getString/getInt throw.
 */
class AppVersionResponseCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>,
    private val responsePayload: JSONObject
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(message: JSONObject, route: JSONObject) {
        // The version fields are copied only on status 0 and must then be present. The header
        // comes last, as the caller goes on once it is set.
        if (message.getInt("status") == 0) {
            responsePayload.put("app_version", message.getString("app_version"))
            responsePayload.put("apk_name", message.getString("apk_name"))
        }
        result.element = LogInActivity.ServerResponseHeader(
            message.getInt("status"),
            message.getString("message")
        )
    }
}
