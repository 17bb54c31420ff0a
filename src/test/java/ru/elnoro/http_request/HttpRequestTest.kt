/*
 * Robolectric tests of HttpRequest against the server at the default address and against local
 * HttpServer instances. Each request's four callbacks fill a Reply that the test reads once the
 * request ends. request wraps fields under an action name, and logIn turns a login into the
 * PHPSESSID cookie that later calls send. The cases cover form encoding of nested fields,
 * resumable uploads in 1 MiB chunks, failure reporting, GET queries and concurrent sessions.
 */
package ru.elnoro.http_request

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.CookieHandler
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.elnoro.asusr.WORKER_FULL_NAME
import ru.elnoro.asusr.WORKER_LOGIN
import ru.elnoro.asusr.WORKER_PASSWORD
import ru.elnoro.asusr.serverContents
import ru.elnoro.asusr.waitUntil

@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {
    /**
     * Filled by send's callbacks: data and cookies on success, failure as a status and message,
     * completed as the success flag, and progress as the bytes uploaded so far. The request's
     * callbacks write it and the waiting test reads it, hence the volatile fields and the
     * copy-on-write list. null means that callback has not run. post stops waiting at completed or
     * failure, so a failed reply may still have completed null.
     */
    private class Reply {
        @Volatile var data: JSONObject? = null
        @Volatile var cookies: JSONObject? = null
        @Volatile var failure: Pair<Int, String>? = null
        @Volatile var completed: Boolean? = null
        val progress = CopyOnWriteArrayList<Long>()
    }

    /** Sends [data] (with [file], if any) to the stand-in, or to [url], without waiting. */
    private fun send(data: JSONObject, cookies: JSONObject? = null, file: HttpRequest.SubmittingFile? = null,
                     url: String = "https://uploads.example/android/index.php", method: String = HttpRequest.RM_POST, onProgress: (Long) -> Unit = {}) = Reply().also { reply ->
        HttpRequest(RuntimeEnvironment.getApplication(), url, method, data, cookies, file,
            { response, received -> reply.cookies = received; reply.data = response },
            { status, message -> reply.failure = status to message },
            { success, _ -> reply.completed = success },
            { uploaded, _ -> reply.progress += uploaded; onProgress(uploaded) }).submitData()
    }

    /** Sends as [send] does and waits for the outcome. */
    private fun post(data: JSONObject, cookies: JSONObject? = null, file: HttpRequest.SubmittingFile? = null,
                     url: String = "https://uploads.example/android/index.php", method: String = HttpRequest.RM_POST, onProgress: (Long) -> Unit = {}) =
        send(data, cookies, file, url, method, onProgress).also { reply -> waitUntil("a reply", 30) { reply.completed != null || reply.failure != null } }

    /**
     * Nests the fields under the action name: request("log_in", "user_login" to "a") gives
     * {"log_in":{"user_login":"a"}}.
     */
    private fun request(kind: String, vararg fields: Pair<String, Any>) = JSONObject().put(kind, JSONObject().apply { fields.forEach { put(it.first, it.second) } })

    private fun logIn(login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): JSONObject {
        val reply = post(request("log_in", "user_login" to login, "user_password" to password))
        assertEquals(0, reply.data!!.getInt("status"))
        // Only the session id is kept, as the cookie object that later requests send.
        return JSONObject().put("PHPSESSID", reply.cookies!!.getString("PHPSESSID"))
    }

    /** A file of [bytes] in the app's cache, to be sent as file_chunk. */
    private fun file(bytes: ByteArray) = "scan${System.nanoTime()}.bin".let { name ->
        HttpRequest.SubmittingFile(Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }), name, "file_chunk")
    }

    private fun addContent(cookies: JSONObject?, todoContent: JSONObject) =
        post(request("add_todo_content", "user_login" to WORKER_LOGIN, "todo_id" to 100003, "todo_content" to todoContent), cookies)

    @Test
    fun nestedFieldsArriveUnderBracketNamesWithTheSessionCookie() {
        val content = JSONObject().put("message", "a&b=c+d [x] 100% Привет ${System.nanoTime()}")
            .put("attached_files", JSONObject().put("0", JSONObject().put("file_name", "x y.jpg").put("button_id", 7)))
        // Without a session cookie the server answers status -40; after logging in, the same
        // content is accepted.
        assertEquals(-40, addContent(null, content).data!!.getInt("status"))

        val cookies = logIn()
        val id = addContent(cookies, content).data!!.getJSONObject("new_todo_content").getLong("id")
        val stored = serverContents(100003, cookies).single { it.getLong("id") == id }
        // The server stores the message with & escaped as &amp; and every other character,
        // non-ASCII included, as sent.
        assertEquals(content.getString("message").replace("&", "&amp;"), stored.getString("message"))
        // Entry 0 of attached_files comes back as the first of content_files, its file_name as
        // name.
        val file = stored.getJSONArray("content_files").getJSONObject(0)
        assertEquals("x y.jpg", file.getString("name"))
        assertEquals(7, file.getInt("button_id"))
    }

    @Test
    fun aFileGoesInMebibyteChunksAndAnInterruptedUploadResumes() {
        val cookies = logIn()
        val contentId = addContent(cookies, JSONObject().put("message", "scan ${System.nanoTime()}")).data!!.getJSONObject("new_todo_content").getLong("id")
        // 5 * 512 * 1024 = 2,621,440 bytes, which is 2.5 MiB. Chunks end at 1,048,576, 2,097,152
        // and 2,621,440, the progress values expected below.
        val bytes = Random.nextBytes(5 * 512 * 1024)
        val file = file(bytes)
        val name = file.displayName
        val addFile = request("add_user_file_2", "user_login" to WORKER_LOGIN, "todo_id" to 100003, "todo_content_id" to contentId, "file_name" to name, "file_size" to bytes.size)

        // After the first chunk the connection breaks: TLS no longer trusts the server.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        // A PKIX trust manager built from an empty JKS store trusts no certificate, so every TLS
        // handshake made with this factory fails.
        val untrusted = SSLContext.getInstance("TLS").apply { init(null, TrustManagerFactory.getInstance("PKIX").apply { init(KeyStore.getInstance("JKS").apply { load(null) }) }.trustManagers, null) }.socketFactory
        val interrupted = try {
            // The progress callback runs after the first chunk and swaps the default factory, so
            // the connection for the second chunk fails.
            post(addFile, cookies, file) { _ -> HttpsURLConnection.setDefaultSSLSocketFactory(untrusted) }
        } finally {
            // Restored in finally so the resumed upload and later tests trust the server again.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
        assertEquals(HttpRequest.RS_CONNECTION_ERROR, interrupted.failure!!.first)
        assertEquals(listOf(1L shl 20), interrupted.progress)

        val resumed = post(addFile, cookies, file)
        // The resumed upload starts at the second chunk, so the 1 MiB already stored is not sent
        // again. The last report is the full size.
        assertEquals(listOf(2L shl 20, bytes.size.toLong()), resumed.progress)
        assertEquals(name, resumed.data!!.getString("uploaded_file_name"))
        val stored = serverContents(100003, cookies).single { it.getLong("id") == contentId }.getJSONArray("content_files").getJSONObject(0)
        assertTrue(stored.getBoolean("is_uploaded"))
        assertArrayEquals(bytes, URL("https://media.example/" + stored.getString("incoming_name")).readBytes())

        // Already complete on the server: nothing more is sent.
        val again = post(addFile, cookies, file)
        assertEquals(name, again.data!!.getString("uploaded_file_name"))
        // A complete file gives its name back with no progress report, so no chunk was sent.
        assertTrue(again.progress.isEmpty())
    }

    @Test
    fun aFileThatCantBeReadOrAServerThatCantBeReachedEndsTheUploadAsAFailure() {
        val cookies = logIn()
        val empty = post(request("add_user_file_2", "user_login" to WORKER_LOGIN), cookies, file(ByteArray(0)))
        assertEquals(false, empty.completed)

        // Binding to port 0 takes a free loopback port, and stopping at once frees it, leaving an
        // address nothing listens on.
        val closed = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).run { stop(0); address }
        val unreachable = post(request("add_user_file_2", "user_login" to WORKER_LOGIN), cookies, file(Random.nextBytes(10)),
            "http://${closed.hostString}:${closed.port}/android/index.php")
        // A refused connection gives RS_CONNECTION_ERROR and also a completion with false, so both
        // callbacks run.
        assertEquals(HttpRequest.RS_CONNECTION_ERROR, unreachable.failure!!.first)
        assertEquals(false, unreachable.completed)
    }

    @Test
    fun aGetCarriesItsDataInTheUrl() {
        val seen = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Records the method and the raw, still-encoded query, and answers status 0 with a
            // body of exact length.
            createContext("/") { exchange ->
                seen += exchange.requestMethod + " " + exchange.requestURI.rawQuery
                val body = "{\"status\":0,\"message\":\"\"}".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val reply = post(request("get_app_version", "user_login" to "a b"), url = "http://${server.address.hostString}:${server.address.port}/android/index.php", method = HttpRequest.RM_GET)
            assertEquals(0, reply.data!!.getInt("status"))
            // Nested names and values are form-encoded in the URL: get_app_version[user_login]=a b
            // becomes get_app_version%5Buser_login%5D=a+b, and the method stays GET.
            assertEquals(listOf("GET get_app_version%5Buser_login%5D=a+b"), seen)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun requestsRunningAtOnceKeepTheirOwnSessions() {
        // Six logins alternate between two accounts. They are sent without waiting, so they are in
        // flight together.
        val users = List(6) { if (it % 2 == 0) WORKER_LOGIN to WORKER_PASSWORD else "second@example.com" to "secret2" }
        val logIns = users.map { (login, password) -> send(request("log_in", "user_login" to login, "user_password" to password)) }
        waitUntil("the logins") { logIns.all { it.completed != null } }
        // No process-wide CookieHandler was installed, so each reply's cookies come from its own
        // request.
        assertNull(CookieHandler.getDefault())
        for ((user, reply) in users.zip(logIns)) {
            val cookies = JSONObject().put("PHPSESSID", reply.cookies!!.getString("PHPSESSID"))
            // Each session id must still be valid for the user who logged in with it, so no reply
            // took another's cookie.
            assertTrue(post(request("validate_session", "user_login" to user.first, "app_version" to "1.0.0"), cookies).data!!.getBoolean("session_valid"))
        }
    }
}
