package ru.elnoro.asusr

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.URL
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.elnoro.adapters.R as AR
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.message.R as MR

@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var contents: TodoContentsFragment
    /**
     * These are granted before every test; the file-picking test denies them again so that it goes
     * through the explanation and the permission prompt.
     */
    private val media = arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    private val attached get() = main.findViewById<RecyclerView>(R.id.rvAttachedTcMedia)
    /**
     * The text of the uploader's notification with id 2, or null once that notification has been
     * cancelled; the tests read progress and results from it.
     */
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)?.extras?.getString(Notification.EXTRA_TEXT)

    @Before
    fun hostHasMediaStore() {
        // Registers MediaStoreStub for the media authority, so that inserts, queries, updates and
        // file paths on MediaStore URIs work in the JVM.
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        shadowOf(app).grantPermissions(*media)
    }

    @After
    fun stopUploader() {
        UploaderService.instance?.stop()
        TrackerService.instance?.stop()
        // The queue is static, so its callbacks are detached and its items removed to keep one
        // test's messages out of the next test.
        UploaderService.tciQueue.removeOnListChangedCallback(UploaderService.tciQueueCallbacks)
        UploaderService.tciQueue.clear()
    }

    private fun prefs(name: Int) = app.getSharedPreferences(app.getString(name), Context.MODE_PRIVATE)

    /**
     * Runs everything already posted to the main looper; it is used after clicks whose effects are
     * posted rather than immediate.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    /** Opens todo 100001 (the one the drafts are logged for), logging in first unless told not to. */
    private fun openTheTodo(logIn: Boolean = true) {
        if (logIn) main = logInAndOpenMain()
        contents = openTodo(main, 100001L)
    }

    /** The host starts the service the app asked for. */
    private fun startUploader(): UploaderService = Robolectric.buildService(UploaderService::class.java,
        generateSequence { shadowOf(app).nextStartedService }.last { it.component!!.className == UploaderService::class.java.name }).create().startCommand(0, 1).get()

    /** Picks [title] in the attach menu (bAttachTcMedia). */
    private fun chooseToAttach(title: String) {
        click(R.id.bAttachTcMedia)
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // single fails the test if the menu has no entry with this title or has more than one.
        val position = (0 until list.adapter.count).single { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        idle()
    }

    /** The app explains, then the system's permission prompt: the user allows. */
    private fun allowPermissions(explained: Int) {
        // Confirms the app's own explanation dialog, which leads on to the system permission
        // request recorded below.
        clickInDialogSaying(app.getString(explained))
        val request = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Grants the permissions in the shadow and then hands the result to the activity by hand;
        // an IntArray of zeros means all granted, because PERMISSION_GRANTED is 0.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        idle()
    }

    /**
     * Covers every dialog shown so far, open or dismissed; dialogs without a view for this id are
     * skipped because the lookup returns null.
     */
    private fun dialogs(id: Int, text: String) = ShadowDialog.getShownDialogs().filter { it.findViewById<TextView>(id)?.text == text }

    /**
     * Writes a JPEG of width by three quarters of it, so 4000 gives 4000×3000, with a square of
     * random colour in one corner so that each picture's bytes differ.
     */
    private fun jpeg(out: OutputStream, width: Int = 800) = ImageIO.write(BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().apply { color = Color(Random.nextInt()); fillRect(0, 0, width / 2, width / 2) }
    }, "jpg", out)

    /** The camera app writes what [capture] asks for where it says and returns OK. */
    private fun capture(action: String, write: (OutputStream) -> Unit): Uri {
        // The next activity started for a result must be the camera intent with the expected
        // action.
        val capture = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(action, capture.action)
        // The app passes the destination in EXTRA_OUTPUT; the bytes are written there before
        // RESULT_OK is delivered, just as a camera app would write them.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use(write)
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        return output
    }

    /** A draft an earlier visit to todo 100001 left: a media file logged in fk_media_locations_log. */
    private fun draft(name: String, mime: String, duration: Long? = null, write: (File) -> Unit): Uri {
        val video = mime == "video/mp4"
        // Videos go to the video collection and everything else to images; duration is null unless
        // one was passed.
        val uri = app.contentResolver.insert(if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_display_name", name); put("mime_type", mime); put("duration", duration)
        })!!
        // The provider reports the file path in _data, write fills that file directly, and its
        // length is then stored back as _size.
        val file = File(app.contentResolver.query(uri, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }).also(write)
        app.contentResolver.update(uri, ContentValues().apply { put("_size", file.length()) }, null, null)
        prefs(R.string.fk_media_locations_log).edit().putString(uri.toString(), "100001>1<null;null").commit()
        return uri
    }

    /**
     * laidOut runs first so that rows are bound; !! fails the test if no holder exists at that
     * position.
     */
    private fun draftView(position: Int) = laidOut(attached).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun aWrittenMessageIsQueuedUploadedAndShownAsSubmitted() {
        openTheTodo()
        // nanoTime makes the text unique, so this message can be told apart from earlier contents
        // on the server.
        val text = "Message ${System.nanoTime()}"
        // With an empty field and no drafts, nothing can be submitted.
        assertFalse(main.findViewById<View>(R.id.bSubmitTodoContent).isEnabled)
        main.findViewById<EditText>(R.id.etTodoMessage).setText(text)
        assertTrue(main.findViewById<View>(R.id.bSubmitTodoContent).isEnabled)
        click(R.id.bSubmitTodoContent)
        val item = contents.todoContentItems.last()
        // The item is shown at once with type 0, before any upload has happened.
        assertEquals(text to 0, item.message to item.itemType)
        assertEquals(100001L, JSONObject(prefs(R.string.fk_queued_tci_log).all.values.single().toString()).getLong("todoId"))

        // Nothing is uploaded until the service is started from the intent the app requested.
        startUploader()
        waitUntil("the item submitted") { item.itemType == 1 }
        // Once submitted, the local item takes the id the server assigned to the matching message.
        assertEquals(serverContents().single { it.optString("message") == text }.getLong("id"), item.todoContentId)
        waitUntil("the service to stop") { UploaderService.instance == null }
        // The service stops itself once the queue drains, and the saved log is empty by then.
        assertTrue(prefs(R.string.fk_queued_tci_log).all.isEmpty())
    }

    @Test
    fun aPhotoTakenWhileWorkingIsCompressedAttachedAndUploadedWithItsLocation() {
        // With the location feature, a running tracker and a simulated GPS fix at 55.75, 37.62,
        // the photo gets stamped with coordinates.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        startTracker()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 })
        openTheTodo()
        chooseToAttach("Фото объекта")
        allowPermissions(MR.string.msg_pt_camera)
        // A 4000-pixel-wide photo is written; compression halves it to 2000 wide, as asserted
        // below.
        capture(MediaStore.ACTION_IMAGE_CAPTURE) { jpeg(it, 4000) }
        waitUntil("the compressed photo attached") { attached.adapter?.itemCount == 1 }
        // The compressing dialog for picture 1 of 1 was shown and has been closed again.
        assertFalse(dialogs(R.id.tvCompressingPicture, app.getString(R.string.tv_compressing_picture, 1, 1)).single().isShowing)
        val stamp = prefs(R.string.fk_media_locations_log).all.entries.single()
        assertEquals("100001>1<55.75;37.62", stamp.value)
        val photo = app.contentResolver.openInputStream(Uri.parse(stamp.key))!!.use { it.readBytes() }
        assertEquals(2000, ImageIO.read(photo.inputStream()).width)
        assertEquals("jpg", draftView(0).text(AR.id.tvExtensionLabel))

        click(R.id.bSubmitTodoContent)
        val item = contents.todoContentItems.last()
        startUploader()
        // Uploading a photo takes longer, so this wait gets a longer limit of 60.
        waitUntil("the photo uploaded", 60) { item.remoteTcMediaItems!!.single().itemType == RemoteTcMediaAdapter.IT_SUBMITTED }
        lateinit var file: JSONObject
        // The location can reach the server after the file itself, so the content is fetched again
        // until its first file has file_location.
        waitUntil("the location sent") { file = serverContents().single { it.getLong("id") == item.todoContentId }.getJSONArray("content_files").getJSONObject(0); file.has("file_location") }
        assertEquals(item.remoteTcMediaItems!!.single().displayName, file.getString("name"))
        assertTrue(file.getBoolean("is_uploaded"))
        assertEquals(55.75, file.getJSONObject("file_location").getDouble("latitude"), 1e-9)
        // The bytes on the media server must be the compressed photo, not the 4000-wide original.
        assertArrayEquals(photo, URL("https://media.example/" + file.getString("incoming_name")).readBytes())
    }

    @Test
    fun aVideoTakenIsCompressedWithProgressAndAttached() {
        openTheTodo()
        chooseToAttach("Видео объекта")
        allowPermissions(MR.string.msg_pt_camera)
        // The user backs out of the camera: its empty row goes.
        val cancelled = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertEquals(0, app.contentResolver.query(cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, null, null, null, null)!!.use { it.count })
        chooseToAttach("Видео объекта")
        val video = ByteArray(300_000) { it.toByte() }
        // The captured row is removed afterwards while the draft keeps the same bytes, so the
        // draft lives under a new URI.
        val captured = capture(MediaStore.ACTION_VIDEO_CAPTURE) { it.write(video) }
        waitUntil("the compressed video attached") { attached.adapter?.itemCount == 1 }
        val dialog = dialogs(R.id.tvCompressingVideo, app.getString(R.string.tv_compressing_video, 1, 1)).single()
        // The progress bar ends at 100 and the dialog has been dismissed.
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.pbCompressingVideo).progress)
        assertFalse(dialog.isShowing)
        val stamp = prefs(R.string.fk_media_locations_log).all.entries.single()
        // Type 2 for video; the coordinates are null because no tracker is running in this test.
        assertEquals("100001>2<null;null", stamp.value)
        assertArrayEquals(video, app.contentResolver.openInputStream(Uri.parse(stamp.key))!!.use { it.readBytes() })
        assertEquals(0, app.contentResolver.query(captured, null, null, null, null)!!.use { it.count })
        assertEquals("mp4", draftView(0).text(AR.id.tvExtensionLabel))
    }

    @Test
    fun picturesPickedFromFilesAreCopiedCompressedAndAttached() {
        shadowOf(app).denyPermissions(*media)
        // Two 800×600 JPEGs are put in MediaStore for the picker to return.
        val picked = List(2) {
            app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put("_display_name", "IMG_$it.jpg"); put("mime_type", "image/jpeg") })!!
                .also { uri -> app.contentResolver.openOutputStream(uri)!!.use { jpeg(it) } }
        }
        openTheTodo()
        chooseToAttach("Фото объекта из файла")
        allowPermissions(MR.string.msg_pt_media_storage)

        // The document picker returns two pictures.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "image/jpeg", pick.action to pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Several picked files come back as ClipData items rather than as the intent's data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } })
        waitUntil("both pictures attached", 40) { attached.adapter?.itemCount == 2 }
        for (i in 1..2) {
            // Each picked file gets its own copying dialog and its own compressing dialog, counted
            // as i of 2.
            assertEquals(1, dialogs(R.id.tvCopyingFile, app.getString(R.string.tv_copying_file, i, 2)).size)
            assertEquals(1, dialogs(R.id.tvCompressingPicture, app.getString(R.string.tv_compressing_picture, i, 2)).size)
        }

        // A video from the files: the permission is there now.
        val clip = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put("_display_name", "CLIP.mp4"); put("mime_type", "video/mp4") })!!
        app.contentResolver.openOutputStream(clip)!!.use { it.write(ByteArray(70_000) { i -> i.toByte() }) }
        chooseToAttach("Видео объекта из файла")
        val pickVideo = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("video/mp4", pickVideo.type)
        // A single picked video comes back as the intent's data.
        shadowOf(main).receiveResult(pickVideo, Activity.RESULT_OK, Intent().setData(clip))
        waitUntil("the video attached") { attached.adapter?.itemCount == 3 }
        assertEquals(1, dialogs(R.id.tvCompressingVideo, app.getString(R.string.tv_compressing_video, 1, 1)).size)
        val stamps = prefs(R.string.fk_media_locations_log).all
        // The values are sorted because preference order is not fixed: two pictures of type 1 and
        // the video of type 2.
        assertEquals(listOf("100001>1<null;null", "100001>1<null;null", "100001>2<null;null"), stamps.values.map { it.toString() }.sorted())
        // The picked originals are never logged; the drafts are copies under new URIs.
        assertTrue(stamps.keys.none { it in (picked + clip).map(Uri::toString) })
    }

    @Test
    fun theDraftStripShowsOpensRemovesAndKeepsDrafts() {
        val photo = draft("a.jpg", "image/jpeg") { f -> f.outputStream().use { jpeg(it) } }
        // The video is 5000 bytes long with a duration of 125,000 ms.
        val video = draft("b.mp4", "video/mp4", 125_000) { it.writeBytes(ByteArray(5000)) }
        openTheTodo()
        // Drafts alone enable submitting, even with the message field empty.
        assertTrue(main.findViewById<View>(R.id.bSubmitTodoContent).isEnabled)
        // Rows are sorted by extension, so jpg comes before mp4 whatever the order in the strip.
        val (photoView, videoView) = List(attached.adapter!!.itemCount) { draftView(it) }.sortedBy { it.text(AR.id.tvExtensionLabel) }
        assertEquals("jpg", photoView.text(AR.id.tvExtensionLabel))
        assertNotNull(photoView.findViewById<ImageView>(AR.id.ivThumbnailImage).drawable)
        assertEquals(View.GONE, photoView.findViewById<View>(AR.id.tvDurationLabel).visibility)
        // 125,000 ms is shown as 02:05, that is two minutes and five seconds.
        assertEquals(listOf("mp4", Formatter.formatFileSize(app, 5000), "02:05"), listOf(AR.id.tvExtensionLabel, AR.id.tvSizeLabel, AR.id.tvDurationLabel).map { videoView.text(it) })
        // Tapping a draft opens it for viewing with its own URI and type; coming back from the
        // viewer keeps both drafts.
        videoView.performClick()
        val view = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_VIEW, video, "video/mp4"), listOf(view.action, view.data, view.type))
        shadowOf(main).receiveResult(view, Activity.RESULT_OK, null)
        assertEquals(2, attached.adapter!!.itemCount)

        // Removing asks for confirmation, then deletes both the MediaStore row and its log entry.
        photoView.findViewById<View>(AR.id.bRemoveItem).performClick()
        clickInDialogSaying(app.getString(MR.string.msg_really_want_to_remove_attached_item))
        assertEquals(1, attached.adapter!!.itemCount)
        assertEquals(0, app.contentResolver.query(photo, null, null, null, null)!!.use { it.count })
        assertEquals(setOf(video.toString()), prefs(R.string.fk_media_locations_log).all.keys)

        // Leaving the todo and coming back restores the remaining draft.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.GONE, attached.visibility)
        openTheTodo(logIn = false)
        assertEquals(listOf("mp4"), List(attached.adapter!!.itemCount) { draftView(it).text(AR.id.tvExtensionLabel) })
    }

    @Test
    fun filesOnTheServerAreSkippedAndFilesOverTheLimitDropped() {
        val plan = URL("https://media.example/500001/100001/plan.png").readBytes() // seeded as uploaded
        // Same bytes as the file already on the server at that path, so the upload is skipped.
        draft("plan.png", "image/png") { it.writeBytes(plan) }
        // setLength makes a file of 104,857,601 bytes without writing any data.
        draft("big.mp4", "video/mp4") { f -> RandomAccessFile(f, "rw").use { it.setLength(100L * 1024 * 1024 + 1) } } // over the 100 MiB limit
        openTheTodo()
        click(R.id.bSubmitTodoContent)
        val item = contents.todoContentItems.last()
        val service = startUploader()
        // The final notification shows texts 5 and 6 joined by a newline.
        waitUntil("all sent, some skipped", 40) { notification == app.getString(R.string.us_notification_text_5) + "\n" + app.getString(R.string.us_notification_text_6) }
        // The oversized file stays not submitted; plan.png counts as submitted without being sent
        // again.
        assertEquals(mapOf("big.mp4" to RemoteTcMediaAdapter.IT_NOT_SUBMITTED, "plan.png" to RemoteTcMediaAdapter.IT_SUBMITTED), item.remoteTcMediaItems!!.associate { it.displayName to it.itemType })
        val files = serverContents().single { it.getLong("id") == item.todoContentId }.getJSONArray("content_files")
        // The server lists both names with is_uploaded false, because neither file's bytes were
        // sent for this content.
        assertEquals(mapOf("big.mp4" to false, "plan.png" to false), List(files.length()) { files.getJSONObject(it) }.associate { it.getString("name") to it.getBoolean("is_uploaded") })
        waitUntil("the service to stop") { UploaderService.instance == null && notification == null }
        // The service stopped itself; the test did not stop it.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun anExpiredSessionIsRenewedSilentlyAndTheQueueSurvivesTheProcess() {
        openTheTodo()
        // The stale session makes the first upload request fail.
        LogInActivity.cookies.put("PHPSESSID", "expired")
        val text = "Queued ${System.nanoTime()}"
        main.findViewById<EditText>(R.id.etTodoMessage).setText(text)
        click(R.id.bSubmitTodoContent)
        val first = startUploader()
        // The service renews the session and also stores the new id in fk_cookies; the optString
        // default keeps the wait going while the key is missing.
        waitUntil("a new session, stored") { LogInActivity.cookies.optString("PHPSESSID", "expired").let { it != "expired" && it == prefs(R.string.fk_cookies).getString("PHPSESSID", null) } }
        // Formatting with an empty argument gives the prefix that comes before the countdown.
        val countdown = app.getString(R.string.us_notification_text_4, "")
        // What follows the prefix must be a countdown of 4 or 5 minutes, such as 4:59.
        waitUntil("the countdown to the retry") { notification?.run { startsWith(countdown) && substring(countdown.length).matches(Regex("[45]:\\d\\d")) } == true }
        assertTrue(serverContents().none { it.optString("message") == text })
        // The message has not been sent yet but is still in the saved queue.
        assertTrue(text in prefs(R.string.fk_queued_tci_log).all.values.single().toString())

        // The app's process ends; later the system starts the sticky service again.
        first.stop()
        UploaderService.tciQueue.clear()
        MainActivity.instance = null
        LogInActivity.userLogin = null
        LogInActivity.userPassword = null
        LogInActivity.cookies.remove("PHPSESSID")
        // A new service with start id 2 has to rebuild its queue from fk_queued_tci_log and log in
        // again from storage.
        Robolectric.buildService(UploaderService::class.java).create().startCommand(0, 2)
        waitUntil("the message on the server") { serverContents().any { it.optString("message") == text } }
        // The login was restored from storage.
        assertEquals(WORKER_LOGIN, LogInActivity.userLogin)
        waitUntil("the service to stop") { UploaderService.instance == null }
        assertTrue(prefs(R.string.fk_queued_tci_log).all.isEmpty())

        // Started again with nothing queued, it stops at once.
        val idle = Robolectric.buildService(UploaderService::class.java).create().startCommand(0, 3).get()
        assertTrue(shadowOf(idle).isStoppedBySelf)
        assertEquals(null, UploaderService.instance)
    }
}
