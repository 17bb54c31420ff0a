/*
 * Sends a POST with the "log_out" field and the given cookies, then waits until one of the three
 * callbacks stores a response header, and returns that header.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

import org.json.JSONObject

import ru.elnoro.http_request.HttpRequest

internal suspend fun requestLogOut(todosFragment: TodosFragment, clientCookies: JSONObject): LogInActivity.ServerResponseHeader {
    var result = Ref.ObjectRef<LogInActivity.ServerResponseHeader?>()
    HttpRequest(todosFragment.requireContext(),
                "https://todo-server.example/android/index.php",
                "POST", JSONObject().put("log_out", ""),
                clientCookies, null,
                LogOutCookieSuccessCallback(result),
                LogOutFailureCallback(result),
                LogOutCompleteCallback(result)).submitData()
    // Poll until one of the request callbacks has stored a response header
    while (result.element == null)
        // delay suspends the coroutine instead of blocking the thread. There is no time limit, so
        // the loop ends only when a callback sets the result.
        delay(100)
	return result.element!!
}
