/*
 * Fetches the app version with a POST request and suspends until one of three callbacks sets a
 * shared result header. On status 0, the response callback fills app_version and apk_name in
 * responsePayload before it sets that header. Callers can therefore read both fields once load
 * returns.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.http_request.HttpRequest

class AppVersionLoader(
    private val fragment: TodosFragment,
    private val cookieData: JSONObject,
    private val responsePayload: JSONObject
) {
    suspend fun load(): LogInActivity.ServerResponseHeader = coroutineScope {
        async {
            val result = Ref.ObjectRef<LogInActivity.ServerResponseHeader?>()

            val httpRequest = HttpRequest(
                fragment.requireContext(),
                "https://api.example/android/index.php",
                "POST",
                JSONObject().put("get_app_version", ""),
                cookieData,
                null,
                AppVersionResponseCallback(result, responsePayload),
                AppVersionErrorCallback(result),
                AppVersionFailureCallback(result)
            )

            httpRequest.submitData()
            // Checks every 100 ms and keeps waiting until a callback sets the header.
            while (result.element == null) delay(100)

            result.element!!
        }.await()
    }
}
