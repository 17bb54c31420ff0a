package ru.elnoro.asusr

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Seeded in stubs/backend/seed.json. */
const val WORKER_LOGIN = "worker@example.com"
const val WORKER_PASSWORD = "password"
const val WORKER_FULL_NAME = "Иванов Иван Иванович"

/**
 * Runs the main looper until [condition] holds: the app's requests run on their own threads and
 * its coroutines poll with delay(), so the clock has to move as well.
 */
fun waitUntil(what: String, seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Logs in through LogInActivity's form and waits until it starts MainActivity. */
fun logInThroughTheForm(intent: Intent? = null, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): LogInActivity {
    val logIn = Robolectric.buildActivity(LogInActivity::class.java, intent).setup().get()
    logIn.binding.tietEmail.setText(login)
    logIn.binding.tietPassword.setText(password)
    logIn.binding.bLogIn.performClick()
    waitUntil("MainActivity") { shadowOf(logIn).peekNextStartedActivity() != null }
    return logIn
}

/** Logs in through the form and opens the MainActivity it starts. */
fun logInAndOpenMain(intent: Intent? = null, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, shadowOf(logInThroughTheForm(intent, login, password)).nextStartedActivity).setup().get()

/** The host's MediaStore (Robolectric has none): rows in memory, each a real file. */
class MediaStoreStub : ContentProvider() {
    private val rows = mutableListOf<MutableMap<String, Any?>>()
    private var nextId = 1L

    /** Rows of [uri] (a collection or one row) that match a selection of `column like|= ?|'value'` clauses joined by "and". */
    private fun select(uri: Uri, selection: String?, args: Array<String>?): List<MutableMap<String, Any?>> {
        val values = args.orEmpty().iterator()
        val tests = selection?.split(" and ").orEmpty().map { clause ->
            val (column, operator, value) = clause.trim().split(" ", limit = 3)
            val wanted = if (value == "?") values.next() else value.trim('\'')
            val like = Regex(wanted.split("%").joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
            return@map { row: Map<String, Any?> -> row[column]?.toString()?.let { if (operator == "=") it == wanted else like.matches(it) } == true }
        }
        return rows.filter { row -> row["tbl"] == uri.pathSegments[1] && (uri.lastPathSegment!!.toLongOrNull() ?: row["_id"]) == row["_id"] && tests.all { it(row) } }
    }
    override fun onCreate() = true
    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(Environment.getExternalStorageDirectory(), "media/$nextId/" + values!!.getAsString("_display_name")).apply { parentFile!!.mkdirs(); createNewFile() }
        rows += values.keySet().associateWith { values.get(it) }.toMutableMap().apply { put("_id", nextId); put("tbl", uri.pathSegments[1]); put("_data", file.path) }
        return ContentUris.withAppendedId(uri, nextId++)
    }
    @Synchronized override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = (p ?: arrayOf("_id", "_display_name", "mime_type", "relative_path", "_size", "duration", "_data"))
        .let { columns -> MatrixCursor(columns).apply { select(uri, s, a).forEach { row -> addRow(columns.map { row[it] }) } } }
    @Synchronized override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = select(uri, s, a).onEach { row -> values!!.keySet().forEach { row[it] = values.get(it) } }.size
    @Synchronized override fun delete(uri: Uri, s: String?, a: Array<String>?) = select(uri, s, a).onEach { File(it["_data"] as String).delete() }.also { rows.removeAll(it) }.size
    @Synchronized override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(select(uri, null, null).firstOrNull()?.get("_data") as String? ?: throw FileNotFoundException("$uri")), ParcelFileDescriptor.parseMode(mode))
    @Synchronized override fun getType(uri: Uri) = select(uri, null, null).firstOrNull()?.get("mime_type") as String?
}
