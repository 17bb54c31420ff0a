package ru.elnoro.asusr

import android.content.Context

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

import org.json.JSONObject

import ru.elnoro.http_request.HttpRequest

suspend fun setFileLocation(
    context: Context,
    cookieData: JSONObject,
    requestParams: JSONObject
): LogInActivity.ServerResponseHeader? {
    val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?> =
        Ref.ObjectRef()
    var jsonRequest = JSONObject()
    var setFileLocationObject = JSONObject()
    // Each getter throws JSONException when requestParams lacks its key or holds another type,
    // before any request is sent.
    setFileLocationObject.put("user_login", requestParams.getString("user_login"))
    setFileLocationObject.put("todo_content_id", requestParams.getLong("todo_content_id"))
    setFileLocationObject.put("file_name", requestParams.getString("file_name"))
    setFileLocationObject.put("file_location", requestParams.getJSONObject("file_location"))
    jsonRequest.put("set_file_location", setFileLocationObject)
    val onSuccess: (JSONObject, JSONObject) -> Unit =
        SetFileLocationSuccessCallback(result)
    val onError: (Int, String) -> Unit =
        SetFileLocationErrorCallback(result)
    val onCompletion: (Boolean, Exception?) -> Unit =
        SetFileLocationCompletionCallback(result)
    HttpRequest(
        context,
        "https://uploads.example/android/index.php",
        "POST",
        jsonRequest,
        cookieData,
        null,
        onSuccess,
        onError,
        onCompletion
    ).submitData()

    // Wait until one of the callbacks has stored a response
    while (result.element == null) {
        delay(100)
    }
    // This is non-null here, since the loop above exits only once a callback has set it.
    return result.element
}
