/*
 * Posts the entered login and password to the server and suspends until the outcome is known, then
 * returns it as a ServerResponseHeader. HttpRequest reports only through callbacks, so each
 * callback writes into the shared result variable and the coroutine polls that variable. On
 * success the new PHPSESSID is copied into the caller's cookieData and the full name is stored on
 * LogInActivity. On failure the error code and message become the result.
 */
package ru.elnoro.asusr

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.http_request.HttpRequest

internal suspend fun logIn(
    context: Context,
    cookieData: JSONObject,
    requestParams: JSONObject
): LogInActivity.ServerResponseHeader = coroutineScope {
    // async is awaited at once, so logIn returns only after the polling loop ends.
    async {
        var result: LogInActivity.ServerResponseHeader? = null

        HttpRequest(context =                   context,
                    url =                       "https://server.example/android/index.php",
                    method =                    "POST",
                    requestData =               JSONObject().also {
                        // Credentials are nested under "log_in"; getString throws if requestParams
                        // lacks either key.
                        it.put("log_in", JSONObject().also {
                            it.put("user_login", requestParams.getString("user_login"))
                            it.put("user_password", requestParams.getString("user_password"))
                        })
                    },
                    cookieCollection =          cookieData,
                                                null,
                    onSuccessCallback =         {responseData: JSONObject, cookies: JSONObject ->
                                                    cookieData.put("PHPSESSID",
                                                            cookies.getString("PHPSESSID"))

                                                    result = LogInActivity.ServerResponseHeader(
                                                            status =            responseData.getInt("status"),
                                                            message =           responseData.getString(
                                                                                    "message")
                                                    )

                                                    LogInActivity.userFullName =
                                                            responseData.getString("fio")
                                                },
                    onFailCallback =            {errorCode: Int, errorMessage: String ->
                                                    result = LogInActivity.ServerResponseHeader(
                                                            status =            errorCode,
                                                            message =           errorMessage)
                                                },
                    onCompleteCallback =        { success: Boolean, exception: Exception? ->
                                                    if (result == null) {
                                                        // This fills result only when neither other callback
                                                        // set it. For example, success = true gives status
                                                        // RS_OK with an empty message, and a failure gives
                                                        // RS_CONNECTION_ERROR with the exception's message
                                                        // or an empty string.
                                                        result = LogInActivity.ServerResponseHeader(
                                                                status =
                                                                (if (success) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR),
                                                                message =
                                                                (if (success) "" else exception?.message.orEmpty())
                                                        )
                                                    }
                                                }
        ).submitData()

        // Poll until one of the request callbacks has set a result
        while (result == null) delay(100)

        // The loop exits only once result is set, so the !! after await does not throw.
        result
    }.await()!!
}
