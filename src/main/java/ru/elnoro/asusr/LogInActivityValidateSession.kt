/*
 * Runs the session request in a child coroutine of the caller's scope and waits for its header.
 * invoke is a CoroutineScope extension, so the caller must supply that scope.
 */
package ru.elnoro.asusr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

class LogInActivityValidateSession(private val activity: LogInActivity, private val cookieData: JSONObject, private val requestParams: JSONObject, private val responsePayload: JSONObject) {
    suspend operator fun CoroutineScope.invoke(): LogInActivity.ServerResponseHeader = async{
        return@async  LogInActivityValidateSessionRequest(activity, cookieData, requestParams, responsePayload).invoke()
    }.await()!!
}
