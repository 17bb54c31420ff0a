/*
 * Sends an add_todo_content request and suspends until a callback stores its outcome as a
 * ServerResponseHeader. The success, error and completion callbacks share one Ref.ObjectRef, which
 * is polled every 100 ms. On status 0 the success callback also fills responsePayload, so read
 * that object only after this returns.
 */
package ru.elnoro.asusr

import android.content.Context

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

import org.json.JSONObject

import ru.elnoro.http_request.HttpRequest

suspend fun addTodoContent(
    context: Context,
    cookieData: JSONObject,
    requestParams: JSONObject,
    responsePayload: JSONObject
): LogInActivity.ServerResponseHeader? {
    val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader?> =
        Ref.ObjectRef()
    var jsonRequest = JSONObject()
    var addTodoContentObject = JSONObject()
    // Each getter throws JSONException if requestParams lacks its key or holds another type, so
    // nothing is sent in that case.
    addTodoContentObject.put("user_login", requestParams.getString("user_login"))
    addTodoContentObject.put("todo_id", requestParams.getLong("todo_id"))
    addTodoContentObject.put("todo_content", requestParams.getJSONObject("todo_content"))
    jsonRequest.put("add_todo_content", addTodoContentObject)
    val onSuccess: (JSONObject, JSONObject) -> Unit = AddTodoContentSuccessCallback(result, responsePayload)
    val onError: (Int, String) -> Unit =
        AddTodoContentErrorCallback(result)
    val onCompletion: (Boolean, Exception?) -> Unit =
        AddTodoContentCompletionCallback(result)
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
    return result.element
}
