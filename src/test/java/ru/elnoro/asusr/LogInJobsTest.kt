package ru.elnoro.asusr

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogInJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Waits first because the log-in finishes on other threads; the intent is then consumed, so a
     * second read finds nothing.
     */
    private fun startedBy(activity: LogInActivity): Intent {
        waitUntilItStartsAnActivity(activity)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun logInStoresTheSessionAndOpensTheTodos() {
        val activity = logInThroughTheForm(Intent().putExtra("todo_id", "100002"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(100002L, started.getLongExtra("todo_id", 0))
        // The session cookie is persisted in the preferences named by fk_cookies;
        // aStoredSessionIsRestoredAtStart depends on that.
        assertNotNull(activity.getSharedPreferences(activity.getString(R.string.fk_cookies), 0).getString("PHPSESSID", null))
        assertEquals(WORKER_FULL_NAME, LogInActivity.userFullName)
    }

    @Test
    fun imeDoneOnThePasswordLogsIn() {
        val activity = startLogIn()
        activity.binding.tietEmail.setText(WORKER_LOGIN)
        activity.binding.tietPassword.setText(WORKER_PASSWORD)
        // The IME done action on the password field is the only trigger here; the button is never
        // clicked.
        activity.binding.tietPassword.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(MainActivity::class.java.name, startedBy(activity).component!!.className)
    }

    @Test
    fun aLogInThatCantConnectSaysSoAndKeepsTheForm() {
        val activity = startLogIn()
        // Both the click and the wait run inside withNetworkDown, because the request opens its
        // socket on another thread after the click returns.
        withNetworkDown {
            fillLogInForm(activity)
            // The button being enabled again marks the end of the failed attempt.
            waitUntil("the form back") { activity.binding.bLogIn.isEnabled }
        }
        assertEquals(activity.getString(ru.elnoro.message.R.string.msg_unable_to_connect), latestDialogText())
        // peek rather than next, so the check consumes nothing.
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun aMessagelessFailureEndsEachRequestsWaitAsAConnectionError() {
        // A mutable box that the three callback constructors accept; it is reset before each call
        // so that a stale result cannot pass.
        val result = kotlin.jvm.internal.Ref.ObjectRef<LogInActivity.ServerResponseHeader?>()
        val callbacks: List<(Boolean, Exception?) -> Unit> =
            listOf(AddTodoContentCompletionCallback(result), SetFileLocationCompletionCallback(result), LogOutCompleteCallback(result))
        for (callback in callbacks) {
            result.element = null
            // A NullPointerException carries no message. Each callback must turn it into -1000,
            // which serverStatusesMapToMessages shows maps to the unable-to-connect message.
            callback(false, NullPointerException())
            assertEquals(-1000, result.element!!.status)
        }
    }

    @Test
    fun anEmptyFieldIsMarkedAndNothingIsSent() {
        val activity = startLogIn()
        // With an empty password, validation stops before any request is made. No wait is needed,
        // and the progress bar never shows.
        fillLogInForm(activity, WORKER_LOGIN, "")
        // parent.parent because the edit text sits in an inner frame of its TextInputLayout, so
        // one step up is not the layout itself.
        val passwordWrapper = activity.binding.tietPassword.parent.parent as TextInputLayout
        assertEquals(activity.getString(R.string.til_first_name_wrapper_error), passwordWrapper.error)
        assertNull((activity.binding.tietEmail.parent.parent as TextInputLayout).error)
        assertTrue(activity.binding.bLogIn.isEnabled)
        assertEquals(View.GONE, activity.binding.pbLoggingIn.visibility)
    }

    @Test
    fun wrongPasswordMarksTheEmailField() {
        val activity = startLogIn()
        fillLogInForm(activity, WORKER_LOGIN, "wrong")
        val emailWrapper = activity.binding.tietEmail.parent.parent as TextInputLayout
        // The server's rejection arrives asynchronously, and it is the e-mail field, not the
        // password field, that gets marked.
        waitUntil("the e-mail field's error") { emailWrapper.error != null }
        assertEquals(activity.getString(R.string.til_first_name_wrapper_error), emailWrapper.error)
        assertTrue(activity.binding.bLogIn.isEnabled)
    }

    @Test
    fun aStoredSessionIsRestoredAtStart() {
        // Logs in once to store a session and consumes the MainActivity intent. The static user
        // fields are then cleared, so only the stored cookie can restore them.
        shadowOf(logInThroughTheForm()).nextStartedActivity
        LogInActivity.userLogin = null
        LogInActivity.userFullName = null
        val started = startedBy(startLogIn())
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(WORKER_FULL_NAME, LogInActivity.userFullName)
    }

    @Test
    fun anInvalidStoredSessionShowsAWorkingForm() {
        shadowOf(logInThroughTheForm()).nextStartedActivity
        // commit rather than apply, so the expired value is written before the next LogInActivity
        // reads it.
        app.getSharedPreferences(app.getString(R.string.fk_cookies), 0).edit().putString("PHPSESSID", "expired").commit()
        val activity = startLogIn()
        // The form becomes visible once the stored session has been tried and rejected.
        waitUntil("the form") { activity.binding.nsvContentWrapper.visibility == View.VISIBLE }
        fillLogInForm(activity)
        assertEquals(MainActivity::class.java.name, startedBy(activity).component!!.className)
    }

    @Test
    fun offlineStartShowsTheCachedTodos() {
        logInAndOpenMain()
        val online = MainActivity.todosFragment
        waitUntil("the todos") { online.todoItems.isNotEmpty() }
        val cached = online.todoItems.map { it.todoId }
        withNetworkDown {
            val started = startedBy(startLogIn())
            Robolectric.buildActivity(MainActivity::class.java, started).setup()
            waitUntil("the cached todos") { MainActivity.todosFragment !== online && MainActivity.todosFragment.todoItems.isNotEmpty() }
        }
        assertEquals(cached, MainActivity.todosFragment.todoItems.map { it.todoId })
        // Offline, no full name can be fetched, so userFullName holds the login instead.
        assertEquals(WORKER_LOGIN, LogInActivity.userFullName)
    }

    @Test
    fun aTodoIdAtStartScrollsTheListToIt() {
        app.getSharedPreferences(app.getString(R.string.fk_misc_settings), 0).edit()
            .putString(WORKER_LOGIN, JSONObject().put("last_visited_todo_id", 100002L).toString()).commit()
        logInAndOpenMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://todo-server.example/todo?todo_id=100003")))
        waitUntilListShows(100003)
        logInAndOpenMain()
        waitUntilListShows(100002)
    }

    @Test
    fun serverStatusesMapToMessages() {
        val activity = startLogIn()
        // Boundaries checked: 0, 200, 399 and 600 succeed silently. -1 and -999 show the server
        // error with message and code. -21 has its own string. 400 and 599 are HTTP errors. -1000
        // and Int.MIN_VALUE mean no connection.
        val expected = mapOf(0 to null, 200 to null, 399 to null, 600 to null,
            -1 to activity.getString(ru.elnoro.message.R.string.msg_server_error, "No such thing", "-1"),
            -999 to activity.getString(ru.elnoro.message.R.string.msg_server_error, "No such thing", "-999"),
            -21 to activity.getString(ru.elnoro.message.R.string.msg_server_error_21, "-21"),
            400 to activity.getString(ru.elnoro.message.R.string.msg_http_error_code, "400"),
            599 to activity.getString(ru.elnoro.message.R.string.msg_http_error_code, "599"),
            -1000 to activity.getString(ru.elnoro.message.R.string.msg_unable_to_connect),
            Int.MIN_VALUE to activity.getString(ru.elnoro.message.R.string.msg_unable_to_connect))
        for ((status, text) in expected) {
            val before = ShadowDialog.getLatestDialog()
            var outcome = ""
            // The fail callback records whether a new dialog was already up when it ran. The
            // expected outcome is "fail", so the failure callback must run before the message is
            // shown.
            LogInActivity.processServerResponseHeader(activity, LogInActivity.ServerResponseHeader(status, "No such thing"),
                onSuccessCallback = { outcome = "success" },
                onFailCallback = { outcome = if (ShadowDialog.getLatestDialog() === before) "fail" else "fail after the message" })
            assertEquals("status $status", if (text == null) "success" else "fail", outcome)
            // On success nothing is shown, so the latest dialog must be the very same object as
            // before.
            if (text == null) assertSame(before, ShadowDialog.getLatestDialog())
            else assertEquals("status $status", text, latestDialogText())
        }
        val before = ShadowDialog.getLatestDialog()
        // With showErrorMessageAsSnackbar, -20 goes to a snackbar instead of a dialog; the idle
        // lets the snackbar appear.
        LogInActivity.processServerResponseHeader(activity, LogInActivity.ServerResponseHeader(-20, ""), showErrorMessageAsSnackbar = true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertSame(before, ShadowDialog.getLatestDialog())
        assertEquals(activity.getString(ru.elnoro.message.R.string.msg_server_error_20, "-20"),
            activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    @Test
    fun authenticateUserLogsInAgainSilently() {
        val activity = logInThroughTheForm()
        shadowOf(activity).nextStartedActivity
        // Corrupts only the in-memory cookie; the server answers -40 to it, and authenticateUser
        // must repair that.
        LogInActivity.cookies.put("PHPSESSID", "expired")
        assertEquals(-40, askTodoContents().getInt("status"))
        var outcome = ""
        // runBlocking waits for authenticateUser to finish before the outcome is checked.
        runBlocking { LogInActivity.authenticateUser(activity, { outcome = "success" }, { outcome = "fail" }) }
        assertEquals("success", outcome)
        assertNotEquals("expired", LogInActivity.cookies.getString("PHPSESSID"))
        // The new cookie must be both in memory and persisted.
        assertEquals(LogInActivity.cookies.getString("PHPSESSID"), LogInActivity.spCookies.getString("PHPSESSID", null))
        assertEquals(0, askTodoContents().getInt("status"))

        val before = ShadowDialog.getLatestDialog()
        // With a wrong password the re-login fails quietly: the stored cookie is removed and no
        // dialog is shown.
        LogInActivity.userPassword = "wrong"
        runBlocking { LogInActivity.authenticateUser(activity, { outcome = "success" }, { outcome = "fail" }) }
        assertEquals("fail", outcome)
        assertFalse(LogInActivity.spCookies.contains("PHPSESSID"))
        assertSame(before, ShadowDialog.getLatestDialog())
    }
}
