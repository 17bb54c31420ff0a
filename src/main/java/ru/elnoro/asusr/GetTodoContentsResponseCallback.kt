/*
 * Handles a parsed reply: on status 0 it copies the contents, buttons and picture buttons into the
 * shared responsePayload, then records status and message in the shared result.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class GetTodoContentsResponseCallback(
    private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?>,
    private val responsePayload: JSONObject
) : Function2<JSONObject, JSONObject, Unit> {
    override fun invoke(contentsResponse: JSONObject, cookieData: JSONObject) {
        if (contentsResponse.getInt("status") == 0) {
            responsePayload.put("todo_contents", contentsResponse.getJSONArray("todo_contents"))
            responsePayload.put(
                "todo_buttons",
                contentsResponse.optJSONObject("todo_buttons") ?: JSONObject("{}")
            )
            responsePayload.put(
                "picture_buttons",
                contentsResponse.getJSONArray("picture_buttons")
            )
        }

        // Set last, as the caller goes on once it is set; the completion callback then leaves it
        // unchanged.
        result.element = LogInActivity.ServerResponseHeader(
            contentsResponse.getInt("status"),
            contentsResponse.getString("message")
        )
    }
}
