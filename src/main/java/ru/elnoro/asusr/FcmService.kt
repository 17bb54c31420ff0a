/*
 * Forwards incoming Firebase push messages to the app as a broadcast and sends refreshed Firebase
 * tokens to the server. Token upload runs on a background scope and depends on the login state and
 * cookies held in LogInActivity, so it only happens once a user has logged in.
 */
package ru.elnoro.asusr

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class FcmService : FirebaseMessagingService() {
    companion object {
        const val FCM_NOTIFICATION_RECEIVED = "ru.elnoro.asusr.FCM_NOTIFICATION_RECEIVED"
    }

    // Job / Coroutine
    private val fcmJob = SupervisorJob()
    /**
     * IO dispatcher because the token upload does network work; the SupervisorJob keeps one failed
     * upload from cancelling later ones.
     */
    private val fcmJobScope = CoroutineScope(Dispatchers.IO + fcmJob)

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent(FCM_NOTIFICATION_RECEIVED)

        // Передаём id задачи из data-части сообщения, если он есть
        if (remoteMessage.data.containsKey("todo_id"))
            // The data value is a string, so it is converted to Long; a non-numeric value makes
            // toLong throw.
            intent.putExtra("todo_id", remoteMessage.data["todo_id"]?.toLong())

        // Sent even when there is no task id, so listeners hear about every message.
        sendBroadcast(intent)
    }

    override fun onNewToken(fcmToken: String) {
        fcmJobScope.launch {
            // Если пользователь не авторизован, то пока не вызываем
            val userLogin = LogInActivity.userLogin ?: return@launch

            // log
            Log.i("onNewToken()", fcmToken)

            val serverResponseHeader = MainActivity.setFcmToken(this@FcmService, cookieData = LogInActivity.cookies, requestParams = JSONObject().apply {
                put("user_login", userLogin)
                put("fcm_token", fcmToken)
            })

            // No error message, because no screen of this service is showing.
            LogInActivity.processServerResponseHeader(this@FcmService, serverResponseHeader, showErrorMessage = false)
        }
    }
}
