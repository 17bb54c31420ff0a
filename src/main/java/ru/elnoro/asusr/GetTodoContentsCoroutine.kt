package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.http_request.HttpRequest

internal class GetTodoContentsCoroutine(
    private val fragment: TodoContentsFragment,
    private val cookieData: JSONObject,
    private val requestParams: JSONObject,
    private val responsePayload: JSONObject
) {
    /**
     * Suspends until a callback stores a header; only status 0 means responsePayload holds the
     * contents.
     */
    suspend operator fun invoke(): LogInActivity.ServerResponseHeader? {
        val result = Ref.ObjectRef<LogInActivity.ServerResponseHeader?>()

        HttpRequest(
            context = fragment.requireContext(),
            url = "https://server.example/android/index.php",
            method = "POST",
            requestData = JSONObject().put(
                "get_todo_contents",
                JSONObject().apply {
                    put("user_login", requestParams.getString("user_login"))
                    put("todo_id", requestParams.getLong("todo_id"))
                }
            ),
            cookieCollection = cookieData,
            submittingFile = null,
            onSuccessCallback = GetTodoContentsResponseCallback(result, responsePayload),
            onFailCallback = GetTodoContentsErrorCallback(result),
            onCompleteCallback = GetTodoContentsCompletionCallback(result)
        ).submitData()

        // Poll until one of the callbacks has stored a result
        while (result.element == null) {
            // No timeout: if no callback ever sets result, this loops until the coroutine is
            // cancelled.
            delay(100L)
        }

        return result.element
    }
}
