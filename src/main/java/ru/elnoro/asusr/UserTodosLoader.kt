/*
 * Posts a get_user_todos request for the login in requestParams and suspends until one of three
 * callbacks sets a shared result header. On status 0, the response callback puts the user_todos
 * array into responsePayload before it sets that header. Callers can read the array once load
 * returns.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.http_request.HttpRequest

class UserTodosLoader(
    private val fragment: TodosFragment,
    private val requestParams: JSONObject,
    private val cookieData: JSONObject,
    private val responsePayload: JSONObject
) {
    suspend fun load(): LogInActivity.ServerResponseHeader = coroutineScope {
        async {
            val result = Ref.ObjectRef<LogInActivity.ServerResponseHeader?>()

            // getString throws if requestParams lacks user_login, and it does so before any
            // request is built or sent.
            val httpRequest = HttpRequest(
                fragment.requireContext(),
                "https://api.example/android/index.php",
                "POST",
                JSONObject().put(
                    "get_user_todos",
                    JSONObject().put("user_login", requestParams.getString("user_login"))
                ),
                cookieData,
                null,
                UserTodosResponseCallback(result, responsePayload),
                UserTodosErrorCallback(result),
                UserTodosFailureCallback(result)
            )

            httpRequest.submitData()
            // Checks every 100 ms and keeps waiting until a callback sets the header.
            while (result.element == null) delay(100)

            result.element!!
        }.await()
    }
}
