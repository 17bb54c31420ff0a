package ru.elnoro.asusr

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.huawei.hms.push.HmsMessageService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's Google Play services: absent (as under Robolectric) unless a test installs them. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    companion object {
        /**
         * Static, so it would leak into later tests; noGms resets it after each one.
         */
        var present = false
    }

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int =
        if (present) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun noGms() {
        ShadowGoogleApiAvailability.present = false
    }

    /** Lines of the stand-in's request log (.backend/server.log) for [kind] by the worker. */
    private fun backendLog(kind: String) =
        File(".backend/server.log").readLines().count { it.contains(" $kind user=$WORKER_LOGIN status=0") }

    @Test
    fun fcmPushScrollsTheListToItsTodo() {
        // A device with Google Play services: the host creates the app's Firebase provider as the process starts.
        ShadowGoogleApiAvailability.present = true
        // Created by hand before logging in, as the process would create it at start on such a
        // device.
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create("ru.elnoro.asusr.firebaseinitprovider")
        logInAndOpenMain()
        waitUntilListShows(100001)
        // Drains started services up to the first FcmService and discards the others; first throws
        // if none was started.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == FcmService::class.java.name }
        val service = Robolectric.buildService(FcmService::class.java, started).create().get()
        // The list was at 100001, so reaching 100003 proves the push took effect.
        service.onMessageReceived(RemoteMessage.Builder("push@example").addData("todo_id", "100003").build())
        waitUntilListShows(100003)
    }

    @Test
    fun fcmTokenIsSentOnlyWhenLoggedIn() {
        val before = backendLog("set_fcm_token")
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        // With no login, the first token must not be sent; only the token sent after log-in adds a
        // line, so the count rises by exactly one.
        LogInActivity.userLogin = null
        service.onNewToken("token-before-log-in")
        logInThroughTheForm()
        service.onNewToken("token-after-log-in")
        // Waits for any increase, then asserts that it is exactly one.
        waitUntil("set_fcm_token") { backendLog("set_fcm_token") > before }
        assertEquals(before + 1, backendLog("set_fcm_token"))
    }

    @Test
    fun hmsTokenIsSentAndHmsPushScrollsTheList() {
        val before = backendLog("set_hms_token")
        logInAndOpenMain()
        waitUntil("set_hms_token") { backendLog("set_hms_token") > before }
        waitUntilListShows(100001)
        // The HMS push arrives as a start intent with the MESSAGING_EVENT action and JSON in
        // message_data, delivered through startCommand.
        val push = Intent(HmsMessageService.MESSAGING_EVENT).putExtra("message_data", """{"todo_id":"100003"}""")
        Robolectric.buildService(HmsMService::class.java, push).create().startCommand(0, 1)
        waitUntilListShows(100003)
    }
}
