/*
 * Forwards incoming HMS push messages to the app as a broadcast and sends refreshed HMS tokens to
 * the server, in the same way as the Firebase service. Unlike Firebase, the message data arrives
 * as one JSON string that must be parsed, and the token may be null.
 */
package ru.elnoro.asusr

import android.content.Intent
import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class HmsMService : HmsMessageService() {
    companion object {
        const val HMS_NOTIFICATION_RECEIVED = "ru.elnoro.novokom.HMS_NOTIFICATION_RECEIVED"
    }

    // Job / Coroutine
    private val hmsJob = SupervisorJob()
    /**
     * Background IO scope for token uploads; the SupervisorJob lets a failed upload leave the
     * scope usable for the next one.
     */
    private val hmsJobScope = CoroutineScope(Dispatchers.IO + hmsJob)

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        val intent = Intent(HMS_NOTIFICATION_RECEIVED)

        // data приходит строкой JSON
        if (remoteMessage != null && !remoteMessage.data.isNullOrEmpty()) {
            val data = JSONObject(remoteMessage.data)
            if (data.has("todo_id")) {
                // getLong accepts a number or a numeric string, so both 42 and "42" give 42L; any
                // other value throws JSONException.
                intent.putExtra("todo_id", data.getLong("todo_id"))
            }
        }

        sendBroadcast(intent)
    }

    override fun onNewToken(hmsToken: String?) {
        hmsJobScope.launch {
            val userLogin = LogInActivity.userLogin ?: return@launch
            // A null or empty token is not sent, so the upload is skipped.
            if (hmsToken.isNullOrEmpty()) return@launch

            // log
            Log.i("[HMS] onNewToken()", hmsToken)

            val serverResponseHeader = MainActivity.setHmsToken(
                this@HmsMService,
                cookieData = LogInActivity.cookies,
                requestParams = JSONObject().apply {
                    put("user_login", userLogin)
                    put("hms_token", hmsToken)
                }
            )

            LogInActivity.processServerResponseHeader(this@HmsMService, serverResponseHeader, showErrorMessage = false)
        }
    }
}
