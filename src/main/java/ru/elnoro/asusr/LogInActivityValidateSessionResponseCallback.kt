package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LogInActivityValidateSessionResponseCallback(private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader>, private val responsePayload: JSONObject) : (JSONObject, JSONObject) -> Unit{
    override fun invoke(responsePayload_: JSONObject, cookies: JSONObject) {
        // Status is stored first, so the waiting loop ends even if copying the payload below
        // throws.
        result.element =
            LogInActivity.ServerResponseHeader(
                responsePayload_.getInt("status"),
                responsePayload_.getString("message")
            )
        result.element?.let {
            // Only status 0 copies session_valid and fio to the shared payload.
            if (it.status == 0) {
                responsePayload.put("session_valid", responsePayload_.getBoolean("session_valid"))
                responsePayload.put("fio", responsePayload_.getString("fio"))
            }
        }
    }
}
