package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class UserTodosResponseCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>,
    private val responsePayload: JSONObject
) : (JSONObject, JSONObject) -> Unit {
    /**
     * The "user_todos" array is copied into responsePayload only when status is 0, before the
     * header that the caller waits for.
     */
    override fun invoke(message: JSONObject, route: JSONObject) {
        if (message.getInt("status") == 0)
            responsePayload.put("user_todos", message.getJSONArray("user_todos"))
        result.element = LogInActivity.ServerResponseHeader(
            message.getInt("status"),
            message.getString("message")
        )
    }
}
