// Stand-in for com.huawei.hms.push.HmsMessageService of Huawei Mobile Services, which no registry
// here serves. The push host delivers by starting the service with the action
// com.huawei.push.action.MESSAGING_EVENT and either the extra "message_data" (the message's JSON
// data, passed to onMessageReceived) or the extra "device_token" (passed to onNewToken); callers
// may also call those two methods on the service directly.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
    open fun onMessageReceived(message: RemoteMessage?) {}

    open fun onNewToken(token: String?) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == MESSAGING_EVENT) {
            intent.getStringExtra("message_data")?.let { onMessageReceived(RemoteMessage(it)) }
            intent.getStringExtra("device_token")?.let { onNewToken(it) }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT"
    }
}
