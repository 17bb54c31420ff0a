/*
 * Sends the validate_session POST with the login and a fixed app version, then suspends until a
 * callback fills the shared Ref. The response, error and completion callbacks all write the same
 * ObjectRef, and responsePayload receives the session fields.
 */
package ru.elnoro.asusr

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.elnoro.http_request.HttpRequest

class LogInActivityValidateSessionRequest(private val activity: LogInActivity, private val cookieData: JSONObject, private val requestParams: JSONObject, private val responsePayload: JSONObject){
    suspend operator fun invoke(): LogInActivity.ServerResponseHeader?
    {
        // Starts empty; a non-null element signals that the request has finished.
        val result = Ref.ObjectRef<LogInActivity.ServerResponseHeader>()
        HttpRequest(
            activity,
            "https://api.example/android/index.php",
            "POST",
            JSONObject().put("validate_session",
                JSONObject()
                    .put("user_login", requestParams.getString("user_login"))
                    .put("app_version", "1.0.0")
            ),
            cookieData,
            null,
            LogInActivityValidateSessionResponseCallback(result, responsePayload),
            LogInActivityValidateSessionErrorCallback(result),
            LogInActivityValidateSessionFailureCallback(result)
        ).submitData()
        // Wait until one of the callbacks has stored a result
        while (result.element == null)
            // delay suspends instead of blocking, so the loop checks every 100 ms and stops if the
            // coroutine is cancelled, for example when the activity's lifecycleScope ends.
            delay(100)
        return result.element
    }
}
