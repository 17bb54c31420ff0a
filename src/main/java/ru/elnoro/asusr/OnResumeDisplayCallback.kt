package ru.elnoro.asusr

import org.json.JSONObject

internal class OnResumeDisplayCallback(
    private val fragment: TodoContentsFragment,
    private val responsePayload: JSONObject
) : Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        // Needs all three keys written on status 0; any missing key throws JSONException.
        fragment.displayTodoContents(
            responsePayload.getJSONArray("todo_contents"),
            responsePayload.getJSONObject("todo_buttons"),
            responsePayload.getJSONArray("picture_buttons")
        )
    }
}
