package ru.elnoro.asusr

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.adapters.R as AR

@RunWith(RobolectricTestRunner::class)
class RemoteMediaJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /** Download ids count from 0. */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private lateinit var main: MainActivity
    private lateinit var contents: TodoContentsFragment
    private var tcPosition = -1
    private var rmPosition = -1
    /**
     * A getter, so every read returns the list's current item rather than one captured at setup.
     */
    private val plan get() = contents.todoContentItems[tcPosition].remoteTcMediaItems!![rmPosition]

    @Before
    fun openThePlan() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        main = logInAndOpenMain()
        contents = openTodo(main, 100001L)
        waitUntil("plan.png") {
            // Searched inside the wait because the contents arrive asynchronously; the assignment
            // doubles as the result.
            tcPosition = contents.todoContentItems.indexOfFirst { it.remoteTcMediaItems?.any { m -> m.displayName == "plan.png" } == true }
            tcPosition >= 0
        }
        rmPosition = contents.todoContentItems[tcPosition].remoteTcMediaItems!!.indexOfFirst { it.displayName == "plan.png" }
        assertEquals("500001/100001/plan.png", plan.incomingFileName)
        assertEquals(RemoteTcMediaAdapter.IT_INCOMING, plan.itemType)
        assertEquals(AR.drawable.tcmi_status_incoming, pictogram())
    }

    private fun planView(): View {
        // Other tests add messages to this todo, and the list starts scrolled to its end.
        val row = rowAt(contents.binding.rvTodoContents, tcPosition)
        // The media list is a nested RecyclerView, laid out on its own so that its holder for
        // rmPosition exists.
        return laidOut(row.findViewById(AR.id.rvContentItemMedia)).findViewHolderForAdapterPosition(rmPosition)!!.itemView
    }

    /**
     * createdFromResId identifies the drawable resource, and that is how the status is compared.
     */
    private fun pictogram() = shadowOf(planView().findViewById<ImageView>(AR.id.ivStatusLabel).drawable).createdFromResId

    /**
     * Drains every intent started for result and keeps only VIEW ones, so each call sees only the
     * intents since the last call.
     */
    private fun viewIntents() = generateSequence { shadowOf(main).nextStartedActivityForResult }
        .map { it.intent }.filter { it.action == Intent.ACTION_VIEW }.toList()

    /** The system finishes download [id]: the file lands where the request says, the provider serves it (unless not [readable]). */
    private fun finishDownload(id: Long, status: Int, readable: Boolean = true) {
        val request = shadowOf(downloads.getRequest(id))
        if (status == DownloadManager.STATUS_SUCCESSFUL && readable) {
            val file = File(request.destination.path!!).apply { parentFile!!.mkdirs() }
            // Fetches the real bytes from the request's uri, so a later comparison against a fresh
            // fetch matches.
            file.writeBytes(URL(request.uri.toString()).readBytes())
            // Skipped when not readable, so the app's read of the finished download has nothing to
            // open.
            shadowOf(app.contentResolver).registerInputStreamSupplier(
                ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id)) { file.inputStream() }
        }
        // The status is set before the broadcast, so the receiver reads the final state.
        request.setStatus(status)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    @Test
    fun longPressDownloadsThePlanAndTapOpensTheLocalCopy() {
        planView().performLongClick()
        waitUntil("the download request") { downloads.requestCount == 1 }
        // Download ids start at 0, and the url is the media host followed by incomingFileName.
        assertEquals("https://media.example/500001/100001/plan.png", shadowOf(downloads.getRequest(0)).uri.toString())
        assertEquals(AR.drawable.tcmi_status_downloading, pictogram())

        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL)
        // The settled state once the file has been copied; the item's uri now points at the copy.
        waitUntil("the local copy") { plan.itemType == RemoteTcMediaAdapter.IT_DOWNLOADED_AS_INCOMING }
        assertEquals(AR.drawable.tcmi_status_downloaded_as_incoming, pictogram())
        val served = URL("https://media.example/500001/100001/plan.png").readBytes()
        assertArrayEquals(served, app.contentResolver.openInputStream(plan.uri!!)!!.use { it.readBytes() })

        planView().performLongClick() // already local: nothing more to download
        planView().performClick()
        val view = viewIntents().single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(plan.uri, view.data)
        assertEquals("image/*", view.type)
        // Still one request: the second long press asked for nothing.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun aFailedDownloadIsMarkedAndCanBeRetried() {
        planView().performLongClick()
        waitUntil("the download request") { downloads.requestCount == 1 }
        finishDownload(0, DownloadManager.STATUS_FAILED)
        // Failure sets IT_NOT_DOWNLOADED and leaves no uri.
        waitUntil("the failure") { plan.itemType == RemoteTcMediaAdapter.IT_NOT_DOWNLOADED }
        assertEquals(AR.drawable.tcmi_status_not_downloaded, pictogram())
        assertNull(plan.uri)

        planView().performClick() // nothing local to open
        assertEquals(listOf<Intent>(), viewIntents())
        planView().performLongClick()
        // The retry is a new request, with id 1.
        waitUntil("the retry") { downloads.requestCount == 2 }

        // Downloaded, but the file can't be moved to the gallery: not downloaded either.
        finishDownload(1, DownloadManager.STATUS_SUCCESSFUL, readable = false)
        // Waits only for leaving IT_DOWNLOADING, so a wrong outcome fails on the assertion below
        // instead of timing out.
        waitUntil("the failed move") { plan.itemType != RemoteTcMediaAdapter.IT_DOWNLOADING }
        assertEquals(RemoteTcMediaAdapter.IT_NOT_DOWNLOADED, plan.itemType)
        assertNull(plan.uri)
    }

    @Test
    fun aRowReusedForAFileWithoutLongPressIgnoresIt() {
        // Position 0 is the plan, which downloads on long press; position 1 is a plain sent
        // picture. The same holder is bound to 0 and then rebound to 1.
        val items = arrayListOf(plan, RemoteTcMediaAdapter.RemoteTcMediaItem(uriType = RemoteTcMediaAdapter.UT_PICTURE, displayName = "sent.jpg"))
        val adapter = RemoteTcMediaAdapter(items)
        val holder = adapter.onCreateViewHolder(contents.binding.rvTodoContents, 0)
        FrameLayout(app).addView(holder.itemView)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        // The long press must act on the item bound last, which has nothing to download, so no
        // request may be made.
        holder.itemView.performLongClick()
        assertEquals(0, downloads.requestCount)
    }
}
