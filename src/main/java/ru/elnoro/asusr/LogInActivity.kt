/*
 * Runs the sign-in screen and keeps login state for the whole process in its companion: the cookie
 * set, three preference files, and the saved login, password and full name. onCreate has to run
 * first, because it opens the preferences and loads the saved credentials that authenticateUser
 * and the session callbacks read. If both a session cookie and a login are stored, the form stays
 * hidden while validateSession asks the server. processServerResponseHeader then routes the answer
 * to a callback that either opens MainActivity or shows the form. Otherwise initViews wires the
 * form, whose submit sends the credentials through logIn and is routed the same way.
 */
package ru.elnoro.asusr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.os.PowerManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.elnoro.asusr.databinding.ActivityLogInBinding
import ru.elnoro.message.BadServerResponseMessage
import ru.elnoro.message.ConnectionErrorMessage
import kotlin.math.abs

fun Fragment.hideKeyboard() {
    view?.let { activity?.hideKeyboard(it) }
}
/**
 * Falls back to a new, unattached View when nothing has focus, so the hide request is still sent.
 */
fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus ?: View(this))
}

/**
 * The view is used only for its window token, and no extra flags are passed.
 */
fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

class LogInActivity : AppCompatActivity() {
    companion object {
        internal const val BACKEND_URL = "https://school.example/android/index.php"
        internal const val UPLOADER_BACKEND_URL = "https://school.example/android/index.php"
        internal const val REMOTE_MEDIA_PATH = "https://school.example/"
        internal const val REMOTE_REPOSITORY_PATH = "https://school.example/android/repository/"

        /**
         * Cookie set sent with every login and session request made here. Only the PHPSESSID entry
         * is touched: onCreate restores it from spCookies, and authenticateUser removes it.
         */
        internal val cookies = JSONObject()
        /**
         * Assigned in onCreate. Reading any of these before an instance has been created in this
         * process throws UninitializedPropertyAccessException.
         */
        internal lateinit var spUserCredentials: SharedPreferences
        internal lateinit var spCookies: SharedPreferences
        internal lateinit var spCachedTodos: SharedPreferences
        /**
         * Loaded from the encrypted credentials in onCreate and replaced on form submit, where the
         * login is lowercased.
         */
        internal var userLogin: String? = null
        internal var userPassword: String? = null
        internal var userFullName: String? = null

        /**
         * Logs in again with the saved credentials. The session cookie is dropped from memory and
         * from spCookies first, so a failed or skipped attempt leaves no old session behind. A
         * missing login or password fails at once, with no network call.
         */
        internal suspend fun authenticateUser(context: Context,
                                              onSuccessCallback: ((Unit) -> Unit),
                                              onFailCallback: ((Unit) -> Unit)? = null) {
            cookies.remove("PHPSESSID")
            with (spCookies.edit()) {
                remove("PHPSESSID")
                apply()
            }
            if (userLogin == null || userPassword == null) {
                onFailCallback?.invoke(Unit)
                return
            }
            val requestParams = JSONObject()
            requestParams.put("user_login", userLogin)
            requestParams.put("user_password", userPassword)
            val responseHeader = logIn(context, cookies, requestParams)
            // Errors are not shown here; status -30 also wipes the stored credentials.
            processServerResponseHeader(context,
                                        responseHeader,
                                        onSuccessCallback = AuthenticateUserSuccessCallback(onSuccessCallback),
                                        onFailCallback = AuthenticateUserFailCallback(responseHeader, onFailCallback),
                                        showErrorMessage = false)
        }

        /**
         * True only for ConnectionResult.SUCCESS; any other result, such as a missing or outdated
         * Play services install, gives false.
         */
        @Suppress
        internal fun isGmsAvailable(context: Context): Boolean
            = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

        /**
         * Maps a status to exactly one branch. The error ranges run onFailCallback and may then
         * show a message; every other status runs onSuccessCallback. A message appears only when
         * showErrorMessage is set and the screen is interactive. Any exception inside, including
         * one thrown by a callback or by a message lookup, is caught and dropped, so the caller
         * never sees it.
         */
        internal fun processServerResponseHeader(context: Context,
                                                 responseHeader: ServerResponseHeader,
                                                 onSuccessCallback: ((Unit) -> Unit)? = null,
                                                 onFailCallback: ((Unit) -> Unit)? = null,
                                                 showErrorMessage: Boolean = true,
                                                 showErrorMessageAsSnackbar: Boolean = false,
                                                 errorMessageArguments: Array<String>? = null) {
            try {
                // -1..-999 are backend error codes, 400..599 HTTP errors, -1000 and below mean no connection
                when (responseHeader.status) {
                    in -999..-1,
                    in 400..599 -> {
                        onFailCallback?.invoke(Unit)
                        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (showErrorMessage && powerManager.isInteractive) {
                            val errorMessageText: String
                            // Here a positive status can only be 400..599. For example, 404 fills
                            // the HTTP error message with "404".
                            if (responseHeader.status > 0) errorMessageText = context.getString(
                                                                    ru.elnoro.message.R.string.msg_http_error_code,
                                                                    responseHeader.status.toString())
                            else when (responseHeader.status) {
                                -30, -40, -50, -60, -80,
                                in -22..-20,
                                in -11..-10 -> errorMessageText = context.getString(
                                                                        context.resources.getIdentifier("msg_server_error_" + abs(responseHeader.status),
                                                                        "string", context.packageName),
                                                                    responseHeader.status.toString())
                                in -76..-70 -> errorMessageText = context.getString(
                                    context.resources.getIdentifier("msg_server_error_" + abs(responseHeader.status),
                                        "string", context.packageName), *errorMessageArguments!!, responseHeader.status.toString())
                                else -> errorMessageText = context.getString(ru.elnoro.message.R.string.msg_server_error,
                                                                    responseHeader.message, responseHeader.status.toString())
                            }
                            // The snackbar is anchored on the second child of the first view under
                            // android.R.id.content. This works only when context is an Activity
                            // laid out that way.
                            if (showErrorMessageAsSnackbar) {
                                val contentView = (context as Activity).window.decorView.findViewById(android.R.id.content) as ViewGroup
                                val layout = contentView.getChildAt(0) as ViewGroup
                                val fMain = layout.getChildAt(1)
                                Snackbar.make(fMain,
                                    errorMessageText, Snackbar.LENGTH_SHORT).show()
                            } else BadServerResponseMessage(context,
                                errorMessageText).show()
                        }
                    }
                    in Int.MIN_VALUE..-1000 -> {
                        onFailCallback?.invoke(Unit)
                        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (showErrorMessage && powerManager.isInteractive) {
                            if (showErrorMessageAsSnackbar) {
                                val contentView = (context as Activity).window.decorView.findViewById(android.R.id.content) as ViewGroup
                                val layout = contentView.getChildAt(0) as ViewGroup
                                val fMain = layout.getChildAt(1)
                                Snackbar.make(fMain,
                                    ru.elnoro.message.R.string.msg_unable_to_connect, Snackbar.LENGTH_SHORT).show()
                            } else ConnectionErrorMessage(context).show()
                        }
                    }
                    else -> onSuccessCallback?.invoke(Unit)
                }
            } catch (e: Exception) { }
        }

        /**
         * Resolves a theme attribute, following references, and uses its raw data as the color, so
         * the attribute must resolve to a color and context must be an Activity.
         * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar, so that
         * statusBarColor takes effect.
         */
        internal fun setStatusBarColorFromAttr(context: Context, attr: Int) {
            val value = TypedValue()
            (context as Activity).theme.resolveAttribute(attr, value, true)
            @ColorInt
            val color = value.data
            context.window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = color
            }
        }

        /**
         * Forwards to the package-level logIn. The full name is needed because an unqualified call
         * here would resolve to this member and call itself.
         */
        private suspend fun logIn(context: Context,
                                  cookieData: JSONObject,
                                  requestParams: JSONObject
                                  ): ServerResponseHeader = coroutineScope {
            return@coroutineScope ru.elnoro.asusr.logIn(context, cookieData, requestParams)
        }
    }
    /**
     * Status and message of one server call, in the form processServerResponseHeader reads.
     */
    class ServerResponseHeader(val status: Int, val message: String)

    /**
     * Gap in screen pixels from the toolbar's bottom edge to the content's top edge; only those
     * two edges matter. A negative value means the content starts above the toolbar's bottom:
     * toolbar bottom 240 and content top 180 give -60. It reads live positions, so it only means
     * something after layout.
     */
    internal val distanceBetweenToolbarAndContent: Int
        get() {
            val toolbarLocation = IntArray(2)
            val contentLocation = IntArray(2)
            binding.mtHeader.getLocationOnScreen(toolbarLocation)
            binding.llContent.getLocationOnScreen(contentLocation)
            val toolbarRect = Rect(toolbarLocation[0],
                                    toolbarLocation[1],
                                    toolbarLocation[0] + binding.mtHeader.width,
                                    toolbarLocation[1] + binding.mtHeader.height)
            val contentRect = Rect(contentLocation[0],
                                    contentLocation[1],
                                    contentLocation[0] + binding.llContent.width,
                                    contentLocation[1] + binding.llContent.height)
            return contentRect.top - toolbarRect.bottom
        }

    internal var todoIdFromIntent: Long? = null
    internal lateinit var binding: ActivityLogInBinding

    /**
     * The window is set to draw behind the system bars before super.onCreate. The binding must
     * exist before the content view is set and before any code below touches its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        binding = ActivityLogInBinding.inflate(layoutInflater)
        setStatusBarColorFromAttr(this, com.google.android.material.R.attr.colorPrimaryContainer)
        setContentView(binding.root)
        setSupportActionBar(binding.mtHeader)
        // All three preference files are opened here, before anything reads them. The saved login
        // and password are then decrypted into the companion.
        MasterKey.Builder(this, getString(R.string.fk_user_credentials)).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build().also {
            spCachedTodos = getSharedPreferences(getString(R.string.fk_cached_todos), Context.MODE_PRIVATE)
            spCookies = getSharedPreferences(getString(R.string.fk_cookies), Context.MODE_PRIVATE)
            spUserCredentials = EncryptedSharedPreferences.create(
                this,
                getString(R.string.fk_user_credentials),
                it,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            userLogin = spUserCredentials.getString("login", null)
            userPassword = spUserCredentials.getString("password", null)
        }
        // An intent extra wins over a deep-link query parameter. Either one must be a decimal
        // string, so "42" becomes 42L.
        todoIdFromIntent = if (intent.hasExtra("todo_id")) intent.getStringExtra("todo_id")?.toLong()
                            else intent.data?.getQueryParameter("todo_id")?.toLong()
        // The session path needs both a stored cookie and a saved login; otherwise the form is
        // shown at once.
        val cookie = spCookies.getString("PHPSESSID", null)
        if (cookie != null && userLogin != null) {
            // Putting the cookie back into the shared set makes validateSession send the saved
            // session.
            cookies.put("PHPSESSID", cookie)
            with (binding) {
                nsvContentWrapper.visibility = View.GONE
                rlWaitingForResponseWrapper.visibility = View.VISIBLE
            }
            lifecycleScope.launch {
                // The response callback fills this with session_valid and fio only when the server
                // status is 0.
                val responsePayload = JSONObject()
                val responseHeader = validateSession(this@LogInActivity,
                    cookies,
                    JSONObject().put("user_login", userLogin),
                    responsePayload
                )
                processServerResponseHeader(this@LogInActivity, responseHeader,
                    onSuccessCallback = LogInActivityOnCreateSessionLambda(responsePayload, this@LogInActivity),
                    onFailCallback = LogInActivityOnCreateNoSessionLambda(this@LogInActivity),
                    showErrorMessageAsSnackbar = spCachedTodos.contains(userLogin)
                )
            }
        } else initViews()
    }

    /**
     * Registers a one-time listener for the first layout and a lasting keyboard watcher. Each call
     * adds another lasting watcher.
     */
    internal fun initViews() {
        with(binding) {
            clLogInActivity.viewTreeObserver.addOnGlobalLayoutListener(LogInActivityInitViewsLayoutListener(this@LogInActivity))
            clLogInActivity.viewTreeObserver.addOnGlobalLayoutListener {
                val rLogInActivityRect = Rect()
                clLogInActivity.getWindowVisibleDisplayFrame(rLogInActivityRect)
                // The keyboard counts as visible when more than 15% of the root height lies below
                // the visible frame. For example, a root of 2000 px with a frame bottom of 1200 px
                // gives 800 > 300, so true.
                onKeyboardPopup(clLogInActivity.rootView.height - rLogInActivityRect.bottom >
                                (clLogInActivity.rootView.height * 0.15))
            }
            val editTexts = arrayOf(tietEmail, tietPassword)
            for (editText in editTexts) {
                // Only the password field reacts to Done, which acts like a tap on the button.
                // Returning false lets the default editor action run as well.
                if (editText.id == R.id.tietPassword)
                    editText.setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) bLogInClick(bLogIn)
                        false
                    }
            }
            bLogIn.setOnClickListener { bLogInClick(it as Button) }
        }
    }

    private suspend fun validateSession(context: Context,
                                        cookieData: JSONObject,
                                        requestParams: JSONObject,
                                        responseData: JSONObject
                                       ): ServerResponseHeader = coroutineScope {
        return@coroutineScope with(LogInActivityValidateSession(
            context as LogInActivity, cookieData, requestParams, responseData
        )) { invoke() }
    }

    /**
     * Every empty field is marked before returning, so the user sees all missing fields at once
     * and nothing gets disabled. Once the request is sent, the button text is cleared while the
     * progress bar shows.
     */
    private fun bLogInClick(sender: Button) {
        val editTexts = arrayOf(binding.tietEmail, binding.tietPassword)
        var hasBadFields = 0
        for (editText in editTexts) {
            if (editText.text!!.isEmpty()) {
                hasBadFields++
                (editText.parent.parent as TextInputLayout).setError(getString(R.string.til_first_name_wrapper_error))
            }
        }
        if (hasBadFields > 0) return
        for (editText in editTexts) editText.isEnabled = false
        sender.isEnabled = false
        sender.text = null
        // The login is stored lowercased, so ABC becomes abc. Both values stay in the companion,
        // where authenticateUser can reuse them.
        userLogin = binding.tietEmail.text.toString().lowercase()
        userPassword = binding.tietPassword.text.toString()
        binding.pbLoggingIn.visibility = View.VISIBLE
        lifecycleScope.launch {
            val responseHeader = logIn(this@LogInActivity,
                cookies,
                JSONObject().put("user_login", userLogin).put("user_password", userPassword)
            )
            // On failure the shared fail callback runs first; statuses -20 and -21 then also flag
            // the email field.
            processServerResponseHeader(this@LogInActivity, responseHeader,
                onSuccessCallback = BLogInClickSuccessCallback(this@LogInActivity),
                onFailCallback = {
                        BLogInClickFailCallback(this@LogInActivity, sender, *editTexts).invoke(Unit)
                        if (responseHeader.status == -20 || responseHeader.status == -21) {
                            (binding.tietEmail.parent.parent as TextInputLayout)
                                .error = getString(R.string.til_first_name_wrapper_error)
                        }
                })
        }
    }

    /**
     * Acts only when the layout disagrees with the keyboard state: the keyboard is up while the
     * content overlaps the toolbar, or the keyboard is down with a gap of exactly zero. It then
     * replaces the content's params with full width, wrap-content height and 40 dp side margins,
     * centered only while the keyboard is hidden.
     */
    private fun onKeyboardPopup(isPopupVisible: Boolean) {
        if (isPopupVisible && distanceBetweenToolbarAndContent < 0
            || !isPopupVisible && distanceBetweenToolbarAndContent == 0) {
                with(binding) {
                    val llContentLayoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // 40 dp in pixels for this display, for example 110 px at density 2.75.
                    val fortyDpToMarginPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 40f,
                        resources.displayMetrics
                    ).toInt()
                    llContentLayoutParams.setMargins(fortyDpToMarginPx, 0, fortyDpToMarginPx, 0)
                    if (!isPopupVisible) llContentLayoutParams.gravity = Gravity.CENTER
                    llContent.setLayoutParams(llContentLayoutParams)
                }
        }
    }
}
