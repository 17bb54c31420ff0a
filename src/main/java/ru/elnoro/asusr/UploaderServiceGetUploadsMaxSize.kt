/*
 * Asks the uploads server for its maximum upload size with get_uploads_max_size and returns the
 * outcome as a ServerResponseHeader. On status 0 the size is copied into the caller-owned
 * responsePayload under uploads_max_size, so the caller should read the payload only after invoke
 * returns that status. invoke suspends by polling a holder that the callbacks fill.
 */
package ru.elnoro.asusr

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.asusr.LogInActivity.ServerResponseHeader
import ru.elnoro.http_request.HttpRequest

class UploaderServiceGetUploadsMaxSize (
    private val context: Context,
    private val cookieData: JSONObject,
    private val responsePayload: JSONObject
) {
    suspend operator fun invoke(): ServerResponseHeader? {
        val responseHeader: Ref.ObjectRef<ServerResponseHeader?> = Ref.ObjectRef()
        HttpRequest(
            context = context,
            url = "https://uploads.example/android/index.php",
            method = "POST",
            requestData = JSONObject().put("get_uploads_max_size", ""),
            cookieCollection = cookieData,
            submittingFile = null,
            onSuccessCallback = { responseBody, _ ->
                val status = responseBody.getInt("status")
                val message = responseBody.getString("message")

                if (status == 0) {
                    // The size is written only for status 0, and any other status leaves the
                    // payload untouched. If the uploads_max_size key is missing, getLong throws
                    // JSONException.
                    responsePayload.put(
                        "uploads_max_size",
                        responseBody.getLong("uploads_max_size")
                    )
                }
                responseHeader.element = ServerResponseHeader(status, message)
            },
            onFailCallback = { code, message ->
                responseHeader.element = ServerResponseHeader(code, message)
            },
            onCompleteCallback = { isConnected, exception ->
                if (responseHeader.element == null) {
                    // This is the fallback when no other callback stored a result. It gives RS_OK
                    // with an empty message if connected, otherwise RS_CONNECTION_ERROR with the
                    // exception message or an empty string.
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
