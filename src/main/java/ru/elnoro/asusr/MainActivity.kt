/*
 * Hosts the app's navigation graph under a collapsing toolbar header. On creation it gets a push
 * token from whichever of the Google (FCM) and Huawei (HMS) messaging services the device offers,
 * and sends each token to the server for the logged-in user. The companion's setFcmToken and
 * setHmsToken turn the callback-based HttpRequest into suspend calls that return a
 * LogInActivity.ServerResponseHeader. onCreate passes that header to
 * LogInActivity.processServerResponseHeader with error display switched off. The companion also
 * exposes the live activity, which onCreate sets and onDestroy clears, while onResume caches
 * header views and starts the messaging services that onPause stops.
 */
package ru.elnoro.asusr

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.elnoro.asusr.databinding.ActivityMainBinding
import ru.elnoro.http_request.HttpRequest

class MainActivity : AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController

    companion object {
        /**
         * Points to the activity from onCreate until onDestroy and is null at all other times, so
         * code without a reference can reach the current activity.
         */
        internal var instance: MainActivity? = null
        /**
         * Nothing in this class assigns it, so reading it before other code sets it throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var todosFragment: TodosFragment

        /**
         * Sends {"set_fcm_token": {"user_login", "fcm_token"}} with cookieData, then suspends
         * until a callback fills the header. requestParams must hold both keys, because getString
         * throws JSONException before any request is made if one is missing.
         */
        internal suspend fun setFcmToken(
            context: Context, cookieData: JSONObject, requestParams: JSONObject
        ): LogInActivity.ServerResponseHeader {
            return coroutineScope {
                async {
                    var serverResponseHeader: LogInActivity.ServerResponseHeader? = null
                    val jsonData = JSONObject()
                    val insideJsonData = JSONObject()
                    insideJsonData.put("user_login", requestParams.getString("user_login"))
                    insideJsonData.put("fcm_token", requestParams.getString("fcm_token"))
                    jsonData.put("set_fcm_token", insideJsonData)
                    val request = HttpRequest(
                        context,
                        "https://server.example/android/index.php",
                        "POST",
                        jsonData,
                        cookieData,
                        null,
                        { response, _ ->
                            val status = response.getInt("status")
                            // If the response lacks "status" or "message", getInt or getString
                            // throws inside this callback and the header is left for the
                            // completion callback.
                            val message = response.getString("message")
                            serverResponseHeader = LogInActivity.ServerResponseHeader(status, message)
                        },
                        { errorCode, errorMessage ->
                            serverResponseHeader = LogInActivity.ServerResponseHeader(errorCode, errorMessage)
                        },
                        { isSuccess, exception ->
                            if (serverResponseHeader == null) {
                                // The completion callback fills the header only when neither
                                // earlier callback has, so a status or error code already set is
                                // never overwritten. A success with no parsed body gives RS_OK and
                                // an empty message, and a failure gives RS_CONNECTION_ERROR with
                                // the exception's message or an empty string.
                                serverResponseHeader = LogInActivity.ServerResponseHeader(
                                    if (isSuccess) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR,
                                    if (isSuccess) "" else exception?.message.orEmpty()
                                )
                            }
                        },
                    )
                    request.submitData()
                    // Checks every 100 ms because HttpRequest reports only through callbacks.
                    // delay suspends instead of blocking, so the calling thread stays free while
                    // waiting.
                    while (serverResponseHeader == null) {
                        delay(100)
                    }
                    // The loop exits only after some callback has assigned the header, so the
                    // non-null assertion holds at this point.
                    serverResponseHeader!!
                }.await()
            }
        }

        /**
         * Same flow as setFcmToken, except the payload is keyed "set_hms_token" and requestParams
         * must supply "hms_token" instead of "fcm_token".
         */
        internal suspend fun setHmsToken(
            context: Context, cookieData: JSONObject, requestParams: JSONObject
        ): LogInActivity.ServerResponseHeader {
            return coroutineScope {
                async {
                    var serverResponseHeader: LogInActivity.ServerResponseHeader? = null
                    val jsonData = JSONObject()
                    val insideJsonData = JSONObject()
                    insideJsonData.put("user_login", requestParams.getString("user_login"))
                    insideJsonData.put("hms_token", requestParams.getString("hms_token"))
                    jsonData.put("set_hms_token", insideJsonData)
                    val request = HttpRequest(
                        context,
                        "https://server.example/android/index.php",
                        "POST",
                        jsonData,
                        cookieData,
                        null,
                        { response, _ ->
                            val status = response.getInt("status")
                            val message = response.getString("message")
                            serverResponseHeader = LogInActivity.ServerResponseHeader(status, message)
                        },
                        { errorCode, errorMessage ->
                            serverResponseHeader = LogInActivity.ServerResponseHeader(errorCode, errorMessage)
                        },
                        { isSuccess, exception ->
                            if (serverResponseHeader == null) {
                                serverResponseHeader = LogInActivity.ServerResponseHeader(
                                    if (isSuccess) HttpRequest.RS_OK else HttpRequest.RS_CONNECTION_ERROR,
                                    if (isSuccess) "" else exception?.message.orEmpty()
                                )
                            }
                        },
                    )
                    request.submitData()
                    while (serverResponseHeader == null) {
                        delay(100)
                    }
                    serverResponseHeader!!
                }.await()
            }
        }

        /**
         * Opening the URI for reading is the test, so a missing file or denied permission throws
         * and gives false. A null stream still counts as true.
         */
        internal fun mediaExists(context: Context, mediaUri: Uri): Boolean {
            return try {
                val stream = context.applicationContext.contentResolver.openInputStream(mediaUri)
                stream?.close()
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that content is laid out behind the system bars from the
        // first frame, which leaves inset handling to the layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)

        instance = this

        setContentView(binding.root)

        setSupportActionBar(binding.mtHeader)

        navController = findNavController(R.id.nav_host_fragment_content_main)

        // Only the graph's start destination is top-level, so every other destination shows Up.
        // With no drawer and a fallback that returns false, onSupportNavigateUp falls through to
        // super when the controller cannot go up.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setupActionBarWithNavController(navController, appBarConfiguration)

        // get FCM token
        if (LogInActivity.isGmsAvailable(this)) {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            val future = firebaseMessaging.token
            // The token task resolves asynchronously. No failure listener is attached, so a failed
            // lookup sends nothing. userLogin is checked when the token arrives, and the coroutine
            // belongs to lifecycleScope, so it is cancelled if the activity is destroyed first.
            future.addOnSuccessListener { token ->
                lifecycleScope.launch {
                    if (LogInActivity.userLogin != null) {
                        val serverResponseHeader = setFcmToken(
                            this@MainActivity, LogInActivity.cookies, JSONObject().apply {
                                put("user_login", LogInActivity.userLogin)
                                put("fcm_token", token)
                            }
                        )
                        // The server result is processed quietly here, with no error message
                        // shown.
                        LogInActivity.processServerResponseHeader(
                            this@MainActivity, serverResponseHeader,
                            showErrorMessage = false
                        )
                    }
                }
            }
        } else {
            Log.w("onCreate()", "GMS is not available!")
        }

        // get HMS token
        val isHuaweiMobileServicesAvailable = HuaweiApiAvailability.getInstance()
            .isHuaweiMobileServicesAvailable(this)
        // Only the SUCCESS code counts as available. Any other result, such as a service that is
        // missing or needs updating, skips the HMS token.
        if (isHuaweiMobileServicesAvailable == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            try {
                val hmsInstance = HmsInstanceId.getInstance(this)
                // the token request blocks, so it runs off the main thread
                object : Thread() {
                    override fun run() {
                        try {
                            val hmsToken = hmsInstance.getToken("YOUR_HMS_APP_ID")
                            if (LogInActivity.userLogin != null) {
                                // Launching from this worker thread hands the upload to
                                // lifecycleScope, which ties it to the activity's lifecycle just
                                // like the FCM path.
                                lifecycleScope.launch {
                                    val serverResponseHeader = setHmsToken(
                                        this@MainActivity, LogInActivity.cookies, JSONObject().apply {
                                            put("user_login", LogInActivity.userLogin)
                                            put("hms_token", hmsToken)
                                        }
                                    )
                                    LogInActivity.processServerResponseHeader(
                                        this@MainActivity, serverResponseHeader,
                                        showErrorMessage = false
                                    )
                                }
                            }
                        } catch (ex: Exception) {
                            // An exception from getToken is logged and no token is sent.
                            Log.e("onCreate()", ex.toString())
                        }
                    }
                }.start()
            } catch (ex: Exception) {
                // This outer catch covers HmsInstanceId.getInstance and the thread start, and does
                // not cover failures inside run.
                Log.e("onCreate()", ex.message.toString())
            }
        } else {
            Log.w("onCreate()", "HMS is not available!")
        }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so that companion readers see null once destruction
        // begins.
        instance = null

        super.onDestroy()
    }

    /**
     * actionBarHeight and the three header views are refreshed on every onResume. The lateinit
     * views cannot be read before the first resume.
     */
    internal var actionBarHeight = 0
    internal lateinit var ablHeader: AppBarLayout
    internal lateinit var ctlHeader: CollapsingToolbarLayout
    internal lateinit var mtHeader: MaterialToolbar

    override fun onResume() {
        super.onResume()

        val tv = TypedValue()
        // attempt to get the actual height of the action bar or toolbar
        theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)
        // resolveAttribute yields the resource id of the theme's action bar size, and
        // getDimensionPixelSize converts it to whole pixels. For example, 56dp at density 2.0
        // gives 112.
        actionBarHeight = resources.getDimensionPixelSize(tv.resourceId)
        ablHeader = findViewById(R.id.ablHeader)
        ctlHeader = findViewById(R.id.ctlHeader)
        mtHeader = findViewById(R.id.mtHeader)

        // Service availability is checked again on every resume, so the services run only while
        // the activity is in the foreground and onPause stops them with the same checks.
        if (LogInActivity.isGmsAvailable(this)) {
            // launch the service
            startService(Intent(this, FcmService::class.java))
        }

        val isHuaweiMobileServicesAvailable = HuaweiApiAvailability.getInstance()
            .isHuaweiMobileServicesAvailable(this)
        if (isHuaweiMobileServicesAvailable == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            startService(Intent(this, HmsMService::class.java))
        }
    }

    override fun onPause() {
        super.onPause()

        if (LogInActivity.isGmsAvailable(this)) {
            // stop the service
            stopService(Intent(this, FcmService::class.java))
        }

        val isHuaweiMobileServicesAvailable = HuaweiApiAvailability.getInstance()
            .isHuaweiMobileServicesAvailable(this)
        if (isHuaweiMobileServicesAvailable == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            stopService(Intent(this, HmsMService::class.java))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The navigation controller is asked first, and super handles Up only when the controller
        // cannot move up, for example at the start destination.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }
}
