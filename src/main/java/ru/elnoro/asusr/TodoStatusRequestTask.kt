/*
 * Posts a set_todo_status request and suspends until one of the HttpRequest callbacks has built a
 * response header. The three callbacks share the local ssrResponse. The payload callback records
 * the server status and message, and for status 0 it also copies update_state into the caller's
 * responsePayload. The error callback records the network status code. The completion callback
 * sets a header only if neither of the other two has set one.
 */
package ru.elnoro.asusr

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.http_request.HttpRequest

class TodoStatusRequestTask(
    private val fragment: TodoContentsFragment,
    private val cookieData: JSONObject,
    private val requestParams: JSONObject,
    private val responsePayload: JSONObject) {
    suspend operator fun invoke(): LogInActivity.ServerResponseHeader {
        return coroutineScope {
            async {
                var ssrResponse: LogInActivity.ServerResponseHeader? = null

                val context = fragment.requireContext()
                val hrHttpUrl = "https://api.example/android/index.php"
                val hrHttpRequestData = JSONObject().put("set_todo_status",
                    JSONObject().put("todo_id", requestParams.getLong("todo_id"))
                    .put("button_id", requestParams.getLong("button_id")))
                
                val surHttpRequest = HttpRequest(context, hrHttpUrl, "POST", hrHttpRequestData, cookieData, null, { jrHttpPayload,_ ->
                        if (jrHttpPayload.getInt("status") == 0) {
                            responsePayload.put("update_state", jrHttpPayload.getJSONObject("update_state"))
                        }
                        ssrResponse = LogInActivity.ServerResponseHeader(jrHttpPayload.getInt("status"), jrHttpPayload.getString("message"))
                    }, {
                        hbrHttpNetworkStatusCode, sHttpRequestMessage ->
                        ssrResponse = LogInActivity.ServerResponseHeader(hbrHttpNetworkStatusCode, sHttpRequestMessage)
                    }, {
                        isSuccess, exception ->
                        if (ssrResponse == null) {
                            // Completion with no earlier header gives RS_OK with an empty message
                            // on success. On failure it gives RS_CONNECTION_ERROR with the
                            // exception's message, or an empty one.
                            val hbrNetworkStatusCode = when(isSuccess) {
                                true -> HttpRequest.RS_OK
                                false -> HttpRequest.RS_CONNECTION_ERROR
                            }
                            val sMessage = when {
                                isSuccess -> ""
                                else -> exception?.message.orEmpty()
                            }
                            ssrResponse = LogInActivity.ServerResponseHeader(hbrNetworkStatusCode, sMessage)
                        }
                    })

                surHttpRequest.submitData()

                // Poll until one of the request callbacks has stored a response
                while (ssrResponse == null) {
                    delay(100)
                }

                // The loop above ends only once the header is set, so the non-null assertion after
                // await holds.
                ssrResponse
            }.await()!!
        }
    }
}
