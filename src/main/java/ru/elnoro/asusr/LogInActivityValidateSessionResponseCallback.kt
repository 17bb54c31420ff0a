package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LogInActivityValidateSessionResponseCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader>, private val responsePayload: JSONObject) : (JSONObject, JSONObject) -> Unit{
    override fun invoke(responsePayload_: JSONObject, cookies: JSONObject) {
        // Status is stored last, so the waiting loop never sees status 0 before the payload; if
        // copying throws, the completion callback stores -1000.
        LogInActivity.ServerResponseHeader(
            responsePayload_.getInt("status"),
            responsePayload_.getString("message")
        ).let {
            // Only status 0 copies session_valid and fio to the shared payload.
            if (it.status == 0) {
                responsePayload.put("session_valid", responsePayload_.getBoolean("session_valid"))
                responsePayload.put("fio", responsePayload_.getString("fio"))
            }
            result.element = it
        }
    }
}
