/*
 * Shared helpers for the Robolectric tests. They drive the app's screens as a host would and wait
 * for asynchronous work by advancing the main looper. They also cut the network at the HTTPS
 * socket factory, query the backend directly and provide an in-memory MediaStore. Waits are
 * bounded in wall-clock seconds while the looper moves in virtual time, so the app's delay-based
 * polling progresses though little real time passes. The log-in helpers build on each other:
 * startLogIn, fillLogInForm, then waitUntilItStartsAnActivity, leaving the started intent
 * unconsumed for the caller.
 */
package ru.elnoro.asusr

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.elnoro.http_request.HttpRequest

/** Seeded in stubs/backend/seed.json. */
const val WORKER_LOGIN = "worker@example.com"
const val WORKER_PASSWORD = "password"
const val WORKER_FULL_NAME = "Иванов Иван Иванович"

/**
 * Runs the main looper until [condition] holds: the app's requests run on their own threads and
 * its coroutines poll with delay(), so the clock has to move as well.
 */
fun waitUntil(what: String, seconds: Long = 20, condition: () -> Boolean) {
    // Wall-clock deadline, 20 seconds by default, checked before every step, so a condition that
    // never holds fails with its description.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Each pass moves virtual time by 100 ms and sleeps 10 ms of real time, giving threads
        // outside the looper time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Runs [block] while every HTTPS connection fails, as with the host's network down, with an error that carries no message. */
fun <T> withNetworkDown(block: () -> T): T {
    // The default factory is global for HttpsURLConnection, so it is restored in finally even when
    // block throws.
    val saved = HttpsURLConnection.getDefaultSSLSocketFactory()
    HttpsURLConnection.setDefaultSSLSocketFactory(object : SSLSocketFactory() {
        override fun getDefaultCipherSuites() = arrayOf<String>()
        override fun getSupportedCipherSuites() = arrayOf<String>()
        // ConnectException() carries no message, which is the case the app must map to a
        // connection error.
        override fun createSocket(): Socket = throw ConnectException()
        // Every overload goes through the no-argument one, so all connection paths fail the same
        // way.
        override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket = createSocket()
        override fun createSocket(host: String?, port: Int): Socket = createSocket()
        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket = createSocket()
        override fun createSocket(host: InetAddress?, port: Int): Socket = createSocket()
        override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket = createSocket()
    })
    try {
        return block()
    } finally {
        HttpsURLConnection.setDefaultSSLSocketFactory(saved)
    }
}

/** Starts LogInActivity as the host would, with [intent] if given. */
fun startLogIn(intent: Intent? = null): LogInActivity = Robolectric.buildActivity(LogInActivity::class.java, intent).setup().get()

/** Fills LogInActivity's form with [login] and [password] and clicks its button, without waiting for the outcome. */
fun fillLogInForm(activity: LogInActivity, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD) {
    activity.binding.tietEmail.setText(login)
    activity.binding.tietPassword.setText(password)
    // Only the click; whatever validation or request it triggers runs from there, and the caller
    // waits as needed.
    activity.binding.bLogIn.performClick()
}

/** Waits until [activity] has started another activity; the intent stays for shadowOf(activity).nextStartedActivity. */
fun waitUntilItStartsAnActivity(activity: Activity, what: String = "an activity started") =
    waitUntil(what) { shadowOf(activity).peekNextStartedActivity() != null }

/** Logs in through LogInActivity's form and waits until it starts MainActivity. */
fun logInThroughTheForm(intent: Intent? = null, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): LogInActivity {
    val logIn = startLogIn(intent)
    fillLogInForm(logIn, login, password)
    // Fails if MainActivity's intent is not recorded within waitUntil's 20 seconds.
    waitUntilItStartsAnActivity(logIn, "MainActivity")
    return logIn
}

/** Logs in through the form and sets up the MainActivity it starts, returning its controller. */
fun logInAndOpenMainController(intent: Intent? = null, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, shadowOf(logInThroughTheForm(intent, login, password)).nextStartedActivity).setup()

/** Logs in through the form and opens the MainActivity it starts. */
fun logInAndOpenMain(intent: Intent? = null, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): MainActivity =
    logInAndOpenMainController(intent, login, password).get()

/** Opens the todo list and waits until its update dialog is up, so later dialogs come after it. */
fun openTodosAfterUpdateCheck(): TodosFragment {
    logInAndOpenMain()
    // newVersionChecked marks the end of the update check.
    waitUntil("the update check") { MainActivity.todosFragment.newVersionChecked }
    return MainActivity.todosFragment
}

/** The list's first visible row is the todo [todoId] (a row is taller than the list here). */
fun waitUntilListShows(todoId: Long) = waitUntil("the list at $todoId") {
    val todos = MainActivity.todosFragment
    // A layout manager other than LinearLayoutManager counts as no visible row (-1), which keeps
    // the wait going.
    val first = (todos.binding.rvTodosContent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: -1
    // Bounds are checked first because the list can change between the layout and this read.
    first >= 0 && first < todos.todoItems.size && todos.todoItems[first].todoId == todoId
}

/** [rv] laid out on a 1000×4000 screen once the main looper is idle, so its rows have views. */
fun laidOut(rv: RecyclerView) = rv.apply {
    // Idles first so that pending adapter updates apply before the measure.
    shadowOf(Looper.getMainLooper()).idle()
    // Exactly 1000 by 4000 pixels, tall enough that several rows get views.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 4000)
}

/** The view of row [position] of [rv], scrolled to and laid out. */
fun rowAt(rv: RecyclerView, position: Int): View {
    // scrollToPosition takes effect only at the next layout, which laidOut forces.
    rv.scrollToPosition(position)
    return laidOut(rv).findViewHolderForAdapterPosition(position)!!.itemView
}

/** Waits for todo [todoId] in [main]'s list, clicks its row and waits until its TodoContentsFragment shows the contents. */
fun openTodo(main: MainActivity, todoId: Long): TodoContentsFragment {
    val todos = MainActivity.todosFragment
    waitUntil("todo $todoId in the list") { todos.todoItems.any { it.todoId == todoId } }
    val position = todos.todoItems.indexOfFirst { it.todoId == todoId }
    rowAt(todos.binding.rvTodosContent, position).performClick()
    // The fragment transaction started by the click runs on this idle.
    shadowOf(Looper.getMainLooper()).idle()
    // The contents fragment is looked up in the child fragment manager of the primary navigation
    // fragment.
    val host = main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
    waitUntil("todo $todoId's contents") {
        (host.fragments.firstOrNull() as? TodoContentsFragment)?.binding?.rlWaitingForResponseWrapper?.visibility == View.GONE &&
            todos.todoItems[position].pictureButtons != null
    }
    return host.fragments.first() as TodoContentsFragment
}

/** Starts TrackerService as the host does, with [intent] (the one the app asked for) if given. */
fun startTracker(intent: Intent? = null): TrackerService =
    Robolectric.buildService(TrackerService::class.java, intent).create().startCommand(0, 1).get()

/** The message of the latest dialog. */
fun latestDialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Clicks [button] of the shown dialog whose message contains [text]. */
fun clickInDialogSaying(text: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
    // The latest matching dialog still showing; dismissed ones are skipped.
    val dialog = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true
    }
    assertTrue("no dialog saying \"$text\"", dialog != null)
    (dialog as AlertDialog).getButton(button).performClick()
    // Idles so the click's effects are applied before returning.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The stand-in's answer to get_todo_contents for [todoId], asked with [cookies] (the app's session
 * unless told): its JSON, or only {"status": code} when the request fails.
 */
fun askTodoContents(todoId: Long = 100001, cookies: JSONObject = LogInActivity.cookies): JSONObject {
    val reply = AtomicReference<JSONObject?>()
    // Posts to the backend directly with the given cookies: a response stores its JSON, and a
    // failure stores {"status": code}.
    HttpRequest(RuntimeEnvironment.getApplication(), "https://server.example/android/index.php", HttpRequest.RM_POST,
        JSONObject().put("get_todo_contents", JSONObject().put("user_login", WORKER_LOGIN).put("todo_id", todoId)),
        cookies, null, { response, _ -> reply.set(response) }, { code, _ -> reply.set(JSONObject().put("status", code)) },
        { _, _ -> reply.compareAndSet(null, JSONObject().put("status", HttpRequest.RS_CONNECTION_ERROR)) }).submitData()
    waitUntil("get_todo_contents") { reply.get() != null }
    return reply.get()!!
}

/** Todo [todoId]'s contents as the stand-in holds them, asked with [cookies] (the app's session unless told). */
fun serverContents(todoId: Long = 100001, cookies: JSONObject = LogInActivity.cookies): List<JSONObject> =
    askTodoContents(todoId, cookies).getJSONArray("todo_contents").let { a -> List(a.length()) { a.getJSONObject(it) } }

/** The host's MediaStore (Robolectric has none): rows in memory, each a real file. */
class MediaStoreStub : ContentProvider() {
    private val rows = mutableListOf<MutableMap<String, Any?>>()
    private var nextId = 1L

    /** Rows of [uri] (a collection or one row) that match a selection of `column like|= ?|'value'` clauses joined by "and". */
    private fun select(uri: Uri, selection: String?, args: Array<String>?): List<MutableMap<String, Any?>> {
        // Each ? placeholder takes the next arg, in clause order.
        val values = args.orEmpty().iterator()
        val tests = selection?.split(" and ").orEmpty().map { clause ->
            val (column, operator, value) = clause.trim().split(" ", limit = 3)
            val wanted = if (value == "?") values.next() else value.trim('\'')
            // In a like pattern, % becomes .* and everything else is literal, matched
            // case-insensitively; for example 'Pictures/%' matches "pictures/a/". Any operator
            // other than = is treated as like, and = compares exactly.
            val like = Regex(wanted.split("%").joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
            // A row that lacks the column never matches.
            return@map { row: Map<String, Any?> -> row[column]?.toString()?.let { if (operator == "=") it == wanted else like.matches(it) } == true }
        }
        return rows.filter { row -> row["tbl"] == uri.pathSegments[1] && (uri.lastPathSegment!!.toLongOrNull() ?: row["_id"]) == row["_id"] && tests.all { it(row) } }
    }
    override fun onCreate() = true
    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Each insert creates an empty real file at media/<id>/<display name> under external
        // storage, so openFile has something to open.
        val file = File(Environment.getExternalStorageDirectory(), "media/$nextId/" + values!!.getAsString("_display_name")).apply { parentFile!!.mkdirs(); createNewFile() }
        // The row keeps every inserted column plus _id, tbl and _data.
        rows += values.keySet().associateWith { values.get(it) }.toMutableMap().apply { put("_id", nextId); put("tbl", uri.pathSegments[1]); put("_data", file.path) }
        // The collection uri with the new id appended, e.g. …/images/media/1 for the first insert.
        return ContentUris.withAppendedId(uri, nextId++)
    }
    /**
     * Without a projection, a fixed default set of columns is returned; columns a row lacks come
     * back as null.
     */
    @Synchronized override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = (p ?: arrayOf("_id", "_display_name", "mime_type", "relative_path", "_size", "duration", "_data"))
        .let { columns -> MatrixCursor(columns).apply { select(uri, s, a).forEach { row -> addRow(columns.map { row[it] }) } } }
    /**
     * Returns the number of rows changed.
     */
    @Synchronized override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = select(uri, s, a).onEach { row -> values!!.keySet().forEach { row[it] = values.get(it) } }.size
    /**
     * Deletes each matching row's backing file, then the rows themselves, and returns how many.
     */
    @Synchronized override fun delete(uri: Uri, s: String?, a: Array<String>?) = select(uri, s, a).onEach { File(it["_data"] as String).delete() }.also { rows.removeAll(it) }.size
    @Synchronized override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(select(uri, null, null).firstOrNull()?.get("_data") as String? ?: throw FileNotFoundException("$uri")), ParcelFileDescriptor.parseMode(mode))
    /**
     * The stored mime_type of the first matching row, or null.
     */
    @Synchronized override fun getType(uri: Uri) = select(uri, null, null).firstOrNull()?.get("mime_type") as String?
}
