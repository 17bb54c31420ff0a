package ru.elnoro.asusr

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.adapters.TodosAdapter
import ru.elnoro.adapters.R as AR

@RunWith(RobolectricTestRunner::class)
class TodoJobsTest {
    /**
     * A getter, so the application is read from RuntimeEnvironment on each access rather than
     * captured once.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopWork() {
        // Runs after every test, passed or failed; with no tracker started the instance is null
        // and nothing happens.
        TrackerService.instance?.stop()
    }

    /** Logs in, opens MainActivity and waits for the stand-in's todo list. */
    private fun openList(): MainActivity {
        val main = logInAndOpenMain()
        waitUntil("the todo list") { MainActivity.todosFragment.todoItems.any { it.todoId == 100001L } }
        return main
    }

    private fun startWork() {
        // Both fine and coarse location are granted before startTracker, so working mode starts
        // with location access already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        startTracker()
    }

    /**
     * Fails if no dialog has been shown yet or if the latest one is not an appcompat AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun todoListShowsTheTodosWithTheirColoursAndCachesThem() {
        val main = openList()
        assertEquals(main.getString(R.string.fragment_todo_list_title), main.mtHeader.title)
        assertEquals(WORKER_FULL_NAME, main.mtHeader.subtitle)
        val items = MainActivity.todosFragment.todoItems
        val rv = MainActivity.todosFragment.binding.rvTodosContent
        val first = rowAt(rv, items.indexOfFirst { it.todoId == 100001L })
        assertEquals("Замена счётчика", first.findViewById<TextView>(AR.id.tvTodoTitle).text.toString())
        assertEquals(Color.parseColor("#1565C0"), first.findViewById<TextView>(AR.id.tvTodoTitle).currentTextColor)
        assertEquals(Color.parseColor("#C62828"), first.findViewById<TextView>(AR.id.tvTodoExpiresAt).currentTextColor)
        // The description is bound as Spanned, so its markup is rendered: toString gives the plain
        // text, and exactly one StyleSpan means one styled run survived.
        val description = first.findViewById<TextView>(AR.id.tvTodoDescription).text as Spanned
        assertEquals("Заменить счётчик в подвале", description.toString())
        assertEquals(1, description.getSpans(0, description.length, StyleSpan::class.java).size)
        val second = rowAt(rv, items.indexOfFirst { it.todoId == 100002L })
        assertEquals(Color.parseColor("#FFF8E1"), (second.background as ColorDrawable).color)
        assertEquals(View.GONE, second.findViewById<View>(AR.id.tvTodoNewMessagesCount).visibility)
        // The cache is a JSON array stored under the worker's login; comparing the id sequences
        // checks both the content and the order against the list on screen.
        val cached = JSONArray(main.getSharedPreferences(main.getString(R.string.fk_cached_todos), 0).getString(WORKER_LOGIN, null)!!)
        assertEquals(items.map { it.todoId }, (0 until cached.length()).map { cached.getJSONObject(it).getLong("id") })
    }

    @Test
    fun openingATodoShowsItsHeaderContentsAndButtons() {
        val main = openList()
        val fragment = openTodo(main, 100001L)
        val todo = MainActivity.todosFragment.todoItems[fragment.todoPosition]
        assertEquals(100001L, todo.todoId)
        val lastVisited = main.getSharedPreferences(main.getString(R.string.fk_misc_settings), 0).getString(WORKER_LOGIN, null)!!
        assertTrue(lastVisited.contains("\"last_visited_todo_id\":100001"))
        // The collapsing header holds the title, the description and a frame with the added-at
        // time as children 0, 1 and 2.
        val header = main.ctlHeader.findViewById<android.widget.LinearLayout>(R.id.llHeader)
        assertEquals("Замена счётчика", (header[0] as TextView).text.toString())
        assertTrue((header[1] as TextView).text.toString().contains("Ключ у охраны, вход со двора."))
        assertEquals("15.12.2025 09:00", (header[2] as FrameLayout).findViewById<TextView>(R.id.tvTodoAddedAt).text.toString())
        // Buttons are compared as id-caption pairs, so a change in order, id or caption fails the
        // test.
        assertEquals(listOf("1" to "Принять", "2" to "Выполнено"), todo.todoButtons!!.map { "${it.buttonId}" to it.buttonCaption })
        assertEquals(listOf("photo", "video"), todo.pictureButtons!!.map { it.buttonType })
        val position = fragment.todoContentItems.indexOfFirst { it.todoContentId == 500001L }
        val item = rowAt(fragment.binding.rvTodoContents, position)
        assertEquals("Диспетчер", item.findViewById<TextView>(AR.id.tvContentItemTitle).text.toString())
        assertEquals("Задача назначена. Срок — до 18:00.", item.findViewById<TextView>(AR.id.tvContentItemMessage).text.toString())
        assertEquals("15.12.2025 09:00", item.findViewById<TextView>(AR.id.tvContentItemPostedAt).text.toString())
        // Drawables cannot be compared directly, so the status icon is checked through the
        // resource id Robolectric records for it.
        assertEquals(AR.drawable.ic_tci_status_submitted, shadowOf(item.findViewById<ImageView>(AR.id.ivContentItemStatus).drawable).createdFromResId)
        // This content item carries one media file, so its nested media list is visible with
        // exactly one row.
        val media = item.findViewById<RecyclerView>(AR.id.rvContentItemMedia)
        assertEquals(View.VISIBLE, media.visibility)
        assertEquals(1, media.adapter!!.itemCount)
    }

    @Test
    fun newVersionIsOfferedAndOpensTheDownload() {
        val main = openTodosAfterUpdateCheck().requireActivity() as MainActivity
        // The expected text is built from the same format resource, with the new version first and
        // the installed one second, so rewording the message does not break the test.
        val question = main.getString(ru.elnoro.message.R.string.msg_new_version_available, "1.0.1", "1.0.0")
        assertEquals(question, latestDialogText())
        clickInDialogSaying(question)
        // Accepting records an ACTION_VIEW intent whose data is the address of the apk for the new
        // version; Robolectric records the start and opens nothing.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://todo-server.example/android/repository/asusr-1.0.1.apk", started.dataString)
    }

    @Test
    fun logOutIsRefusedWhileWorkingThenWipesTheSession() {
        val main = openTodosAfterUpdateCheck().requireActivity() as MainActivity
        startWork()
        // While the tracker runs, logging out is refused with a message and no confirmation is
        // offered.
        shadowOf(main).clickMenuItem(R.id.mmiLogOut)
        assertEquals(main.getString(ru.elnoro.message.R.string.msg_log_out_when_work_done), latestDialogText())
        // Stopping the tracker ends working mode; the second attempt asks for confirmation, and
        // the positive button accepts it.
        TrackerService.instance!!.stop()
        shadowOf(main).clickMenuItem(R.id.mmiLogOut)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Logging out finishes in the background, so the test waits until an activity start has
        // been recorded before reading it.
        waitUntil("LogInActivity") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LogInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // After logout the session cookie, the stored login and the in-memory login are all gone.
        assertNull(main.getSharedPreferences(main.getString(R.string.fk_cookies), 0).getString("PHPSESSID", null))
        assertNull(LogInActivity.spUserCredentials.getString("login", null))
        assertNull(LogInActivity.userLogin)
    }

    @Test
    fun headerCollapseSwapsTheFloatingButtonsForTheOptionsMenu() {
        val main = openList()
        val fragment = openTodo(main, 100001L)
        waitUntil("the collapsed header") {
            fragment.efabGoToMap!!.visibility == View.INVISIBLE && main.mtHeader.menu.findItem(R.id.mmiGoToMap) != null
        }
        // Expanding without animation reverses the swap; the wait needs alpha to reach 1, so a
        // button that is still partly transparent does not count.
        main.ablHeader.setExpanded(true, false)
        waitUntil("the expanded header") {
            fragment.efabGoToMap!!.alpha == 1f && main.mtHeader.menu.findItem(R.id.mmiGoToMap) == null
        }
        assertEquals(View.VISIBLE, fragment.efabStatusMenu!!.visibility)
    }

    @Test
    fun statusChangeAddsTheStateMessageAndReloadsTheButtons() {
        val main = openList()
        startWork()
        val fragment = openTodo(main, 100002L)
        assertEquals(main.getString(R.string.tfh_accept_todo_first), main.findViewById<TextView>(R.id.etTodoMessage).hint)
        val efab = fragment.efabStatusMenu!!
        val count = fragment.todoContentItems.size
        // The valid session id is kept so it can be put back after the two failing attempts.
        val session = LogInActivity.cookies.getString("PHPSESSID")
        // Opens the status popup and picks an entry by its position; the status button stays
        // disabled while the request is in flight.
        fun choose(position: Int, answered: Boolean = true) {
            efab.performClick()
            (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, position, 0)
            if (answered) assertFalse(efab.isEnabled) // a failure to connect may already have given them back
        }
        // An expired session adds nothing and gives the controls back.
        LogInActivity.cookies.put("PHPSESSID", "expired")
        choose(0)
        waitUntil("the controls back") { efab.isEnabled }
        // An unchanged count shows that the rejected request added no state message.
        assertEquals(count, fragment.todoContentItems.size)
        // So does a request that can't connect.
        withNetworkDown {
            choose(0, answered = false)
            waitUntil("the controls back") { efab.isEnabled }
        }
        LogInActivity.cookies.put("PHPSESSID", session)
        // Entry 1 with a valid session succeeds and appends one item carrying the state message
        // and the background colour sent by the server.
        choose(1)
        waitUntil("the state message") { fragment.todoContentItems.size == count + 1 }
        val added = fragment.todoContentItems.last()
        assertEquals("Задача отложена", added.message)
        assertEquals("#FFEBEE", added.backgroundColor)
        // The button is enabled again only once the buttons have been reloaded, which is why this
        // wait comes last.
        waitUntil("the reloaded buttons") { efab.isEnabled }
    }

    @Test
    fun goToMapOpensTheLocationWhileNotWorking() {
        val main = openList()
        val fragment = openTodo(main, 100002L)
        // With the tracker stopped, the hint asks the user to start work first, but the map button
        // still works.
        assertEquals(main.getString(R.string.tfh_start_work_first), main.findViewById<TextView>(R.id.etTodoMessage).hint)
        fragment.efabGoToMap!!.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.endsWith(MainActivity.todosFragment.todoItems[fragment.todoPosition].locationUrl))
    }

    @Test
    fun adaptersResetRecycledRowsAndDefaultTheirColours() {
        // Only the unread count and the background colour vary between items; the description
        // carries bold markup and the other fields are empty.
        fun todo(count: Int, background: String) = TodosAdapter.TodoItem(1, "", "", "", "", "", count, "<b>x</b>", "", "", "", "", "", "", backgroundColor = background)
        val todos = TodosAdapter(arrayListOf(todo(3, "#FF0000"), todo(0, "")))
        // One view holder is bound twice, the way RecyclerView reuses a row, so the second bind
        // has to undo what the first one set.
        val row = todos.onCreateViewHolder(FrameLayout(app), 0)
        todos.onBindViewHolder(row, 0)
        assertEquals(Color.RED, (row.itemView.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, row.tvTodoNewMessagesCount.visibility)
        todos.onBindViewHolder(row, 1)
        // An empty colour string falls back to transparent and a zero count hides the counter
        // instead of keeping the previous row's values.
        assertEquals(Color.TRANSPARENT, (row.itemView.background as ColorDrawable).color)
        assertEquals(View.GONE, row.tvTodoNewMessagesCount.visibility)

        // The first item has markup in its title and message and a green background; the second
        // has no title or posted time, type IT_NOT_SUBMITTED and a retry handler.
        val contents = TodoContentsAdapter(arrayListOf(
            TodoContentsAdapter.TodoContentItem(1, "<i>t</i>", "<a href=\"https://a.example\">m</a>", "p", backgroundColor = "#00FF00"),
            TodoContentsAdapter.TodoContentItem(2, null, "m", null, TodoContentsAdapter.IT_NOT_SUBMITTED, retrySubmittingClick = {})))
        val card = contents.onCreateViewHolder(FrameLayout(app), 0)
        contents.onBindViewHolder(card, 0)
        assertEquals(Color.GREEN, card.cvTodoContentItem.cardBackgroundColor.defaultColor)
        // The italic markup is rendered, leaving only the text t.
        assertEquals("t", card.tvContentItemTitle.text.toString())
        assertEquals(View.GONE, card.tvRetrySubmitting.visibility)
        contents.onBindViewHolder(card, 1)
        // A not-submitted item with no colour defaults to holo_blue_dark, its missing title is
        // hidden, its posted time is cleared and the retry label is shown.
        assertEquals(app.getColor(android.R.color.holo_blue_dark), card.cvTodoContentItem.cardBackgroundColor.defaultColor)
        assertEquals(View.GONE, card.tvContentItemTitle.visibility)
        assertEquals("", card.tvContentItemPostedAt.text.toString())
        assertEquals(View.VISIBLE, card.tvRetrySubmitting.visibility)
    }
}
