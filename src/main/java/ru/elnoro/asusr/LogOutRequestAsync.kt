/*
 * Extension that runs requestLogOut in an async child of a new coroutine scope and suspends until
 * its response header is ready.
 */
package ru.elnoro.asusr

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

internal suspend fun TodosFragment.logOutRequest(cookieData: JSONObject): LogInActivity.ServerResponseHeader = coroutineScope  {
    val deferredRequest = async {
        requestLogOut(this@logOutRequest, cookieData)
    }
    deferredRequest.await()
}
