/*
 * Uploads a media item's file under the add_user_file_2 request and returns the outcome as a
 * ServerResponseHeader. invoke builds the JSON body from requestParams and hands it, the cookies
 * and the item's uri to HttpRequest along with callbacks. It then calls submitData and suspends
 * until a callback has filled the shared result holder. Upload progress is forwarded unchanged to
 * onProgress.
 */
package ru.elnoro.asusr

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.elnoro.adapters.RemoteTcMediaAdapter.RemoteTcMediaItem
import ru.elnoro.asusr.LogInActivity.ServerResponseHeader
import ru.elnoro.http_request.HttpRequest

class UploaderServiceAddUserFile(
    private val context: Context,
    private val cookieData: JSONObject,
    private val remoteTcMediaItem: RemoteTcMediaItem,
    private val requestParams: JSONObject,
    private val onProgress: (written: Long, total: Long) -> Unit
) {
    suspend operator fun invoke(): ServerResponseHeader? {
        // This is a mutable holder that the callbacks write and the loop below reads; null means
        // no outcome yet.
        val responseHeader: Ref.ObjectRef<ServerResponseHeader?> = Ref.ObjectRef()
        // The arguments are evaluated before the request is sent. A missing or ill-typed key in
        // requestParams makes the getter throw JSONException, and a null remoteTcMediaItem.uri
        // throws at the !!, so nothing is sent in either case.
        HttpRequest(
            context = context,
            url = "https://uploads.example/android/index.php",
            method = "POST",
            requestData = JSONObject().put("add_user_file_2", JSONObject().also {
                it.put(
                    "user_login",
                    requestParams.getString("user_login")
                )
                it.put(
                    "todo_id",
                    requestParams.getLong("todo_id")
                )
                it.put(
                    "todo_content_id",
                    requestParams.getLong("todo_content_id")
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
            submittingFile = HttpRequest.SubmittingFile(
                uri = remoteTcMediaItem.uri!!,
                displayName = remoteTcMediaItem.displayName,
                fieldName = "file_chunk"
            ),
            onSuccessCallback = { responseBody, _ ->
                val status = responseBody.getInt("status")
                val message = responseBody.getString("message")

                responseHeader.element = ServerResponseHeader(status, message)
            },
            onFailCallback = { code, message ->
                responseHeader.element = ServerResponseHeader(code, message)
            },
            onCompleteCallback = { isConnected, exception ->
                if (responseHeader.element == null) {
                    // This runs only when neither success nor failure stored a result. A connected
                    // request then yields RS_OK with an empty message, and a lost connection
                    // yields RS_CONNECTION_ERROR with the exception message or an empty string.
                    responseHeader.element = ServerResponseHeader(
                        status = if (isConnected) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR,
                        message = if (isConnected) "" else exception?.message.orEmpty()
                    )
                }
            },
            onProgressCallback = { written, total ->
                onProgress(written, total)
            }
        ).submitData()
        // Poll until one of the callbacks has stored a result
        while (responseHeader.element == null) {
            // delay suspends rather than blocks, so the waiting coroutine stays cancellable
            // between 100 ms checks.
            delay(100)
        }
        return responseHeader.element
    }
}
