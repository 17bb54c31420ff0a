/*
 * Asks the uploads server, with get_user_file_state, whether a file identified by login, file name
 * and size is already stored, and returns a ServerResponseHeader. The request fields come from
 * requestParams, and on status 0 the is_uploaded flag is copied into the caller's responsePayload.
 * Control returns only once a callback has filled the shared holder, which invoke checks every 100
 * ms.
 */
package ru.elnoro.asusr

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.asusr.LogInActivity.ServerResponseHeader
import ru.elnoro.http_request.HttpRequest

class UploaderServiceGetUserFileState(
    private val context: Context,
    private val cookieData: JSONObject,
    private val requestParams: JSONObject,
    private val responsePayload: JSONObject
) {
    suspend operator fun invoke(): ServerResponseHeader? {
        val responseHeader: Ref.ObjectRef<ServerResponseHeader?> = Ref.ObjectRef()
        HttpRequest(
            context = context,
            url = "https://uploads.example/android/index.php",
            method = "POST",
            requestData = JSONObject().put("get_user_file_state", JSONObject().also {
                // requestParams must hold user_login and file_name as strings and file_size as a
                // long. Otherwise the throwing getters raise JSONException before anything is
                // sent.
                it.put(
                    "user_login",
                    requestParams.getString("user_login")
                )
                it.put(
                    "file_name",
                    requestParams.getString("file_name")
                )
                it.put(
                    "file_size",
                    requestParams.getLong("file_size")
                )
            }),
            cookieCollection = cookieData,
            submittingFile = null,
            onSuccessCallback = { responseBody, _ ->
                val status = responseBody.getInt("status")
                val message = responseBody.getString("message")

                if (status == 0) {
                    // For example, a body with status 0 and is_uploaded true leaves
                    // responsePayload holding is_uploaded=true. With status 1 the payload gets no
                    // key, so callers must check the status first.
                    responsePayload.put("is_uploaded", responseBody.getBoolean("is_uploaded"))
                }
                responseHeader.element = ServerResponseHeader(status, message)
            },
            onFailCallback = { code, message ->
                responseHeader.element = ServerResponseHeader(code, message)
            },
            onCompleteCallback = { isConnected, exception ->
                if (responseHeader.element == null) {
                    responseHeader.element = ServerResponseHeader(
                        status = if (isConnected) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR,
                        message = if (isConnected) "" else exception?.message.orEmpty()
                    )
                }
            }
        ).submitData()
        // Poll until one of the callbacks has stored a result
        while (responseHeader.element == null) {
            delay(100)
        }
        return responseHeader.element
    }
}
