package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class AddTodoContentSuccessCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>,
    private val responsePayload: JSONObject
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(response: JSONObject, responseCookies: JSONObject) {
        val status = response.getInt("status")
        val message = response.getString("message")
        // Only status 0 copies new_todo_content into the caller's responsePayload; status 0
        // without that key throws. The header comes last, as the caller goes on once it is set.
        if (status == 0) {
            responsePayload.put("new_todo_content", response.getJSONObject("new_todo_content"))
        }
        result.element = LogInActivity.ServerResponseHeader(status, message)
    }
}
