package ru.elnoro.asusr

import android.content.Intent
import android.content.SharedPreferences
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlin.math.abs
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.asusr.databinding.FragmentTodoContentsBinding
import ru.elnoro.message.CustomMessage

class TodoContentsFragment : Fragment() {
    private lateinit var parentActivity: MainActivity

    private var todoPosition = -1
    private val todoContentItems = arrayListOf<TodoContentsAdapter.TodoContentItem>()

    private var expandedHeaderHeight = 0

    private var fragmentBinding: FragmentTodoContentsBinding? = null

    // Объекты Header
    private lateinit var llHeader: LinearLayout
    private lateinit var tvTodoAddedAt: TextView
    // // Конец Объектов Headerа
    private var mainMenu: Menu? = null
    private var mmiStatusMenu: MenuItem? = null
    private  var efabGoToMap: ExtendedFloatingActionButton? = null
    internal var efabStatusMenu: ExtendedFloatingActionButton? = null

    // Хранилище медиа
    private val attachedTcMediaItems = arrayListOf<AttachedTcMediaAdapter.AttachedTcMediaItem>()
    private var attachedTcMediaAdapter: AttachedTcMediaAdapter? = null
    private lateinit var spMediaLocationsLog: SharedPreferences
    // // Конец Хранилища медиа

    // Объекты футера
    private lateinit var clTcfTodoFooter: ConstraintLayout
    private lateinit var rvAttachedTcMedia: RecyclerView
    private lateinit var etTodoMessage: EditText
    private lateinit var bSubmitTodoContent: AppCompatButton
    // // Конец Объектов футера

    private lateinit var viewAttachedMediaResult: ActivityResultLauncher<Intent>

    override fun onPause() {
        super.onPause()

        // Items are handed to the running service only when there are some, and the old list is
        // cleared first so no stale entries remain.
        if (TrackerService.isRunning() && todoContentItems.isNotEmpty()) {
            TrackerService.todoContentItems.clear()
            TrackerService.todoContentItems.addAll(todoContentItems)
            TrackerService.todoPosition = todoPosition
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()

        if (attachedTcMediaItems.isNotEmpty()) {
            // Items are removed from the end so the remaining indices never shift; the
            // post-decrement means the removed slot is attachedItemsIndex + 1 when the adapter is
            // notified.
            var attachedItemsIndex = attachedTcMediaItems.size - 1
            while (attachedItemsIndex >= 0) {
                attachedTcMediaItems.removeAt(attachedItemsIndex--)
                attachedTcMediaAdapter?.notifyItemRemoved(attachedItemsIndex + 1)
            }
            rvAttachedTcMedia.visibility = View.GONE
        }

        etTodoMessage.setText(null)
        etTodoMessage.hint = null

        bSubmitTodoContent.isEnabled = false
        clTcfTodoFooter.visibility = View.GONE
        llHeader.visibility = View.GONE
        efabGoToMap?.visibility = View.GONE
        efabStatusMenu?.visibility = View.GONE

        efabGoToMap = null
        efabStatusMenu = null
        fragmentBinding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        mainMenu = menu
        menuInflater.inflate(R.menu.mm_todo_content_fragment, menu)
        mmiStatusMenu = menu.findItem(R.id.mmiStatusMenu)
        if (efabStatusMenu != null)
            // The menu item mirrors the status button's enabled state.
            mmiStatusMenu?.isEnabled = efabStatusMenu!!.isEnabled
        mmiStatusMenu?.isVisible = true
        super.onCreateOptionsMenu(menu, menuInflater)
    }
    override fun onPrepareOptionsMenu(menu: Menu) {
        mmiStatusMenu ?: return
        // The icon attribute depends on the enabled state; the typed array is recycled in finally
        // even if the lookup throws.
        val icon = with(parentActivity.theme.obtainStyledAttributes(
            R.style.Base_Theme_AndroidApp2,
            intArrayOf(if (mmiStatusMenu!!.isEnabled) R.attr.mmiStatusMenu_icon else R.attr.mmiStatusMenu_disabledIcon))) {
            try {
                getResourceId(0, 0)
            } finally {
                recycle()
            }
        }
        mmiStatusMenu?.icon = ContextCompat.getDrawable(requireContext(), icon)

        super.onPrepareOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mmiGoToMap -> efabGoToMapClick()
            R.id.mmiStatusMenu -> efabStatusMenuClick(efabStatusMenu!!)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun ablHeaderOffsetChanged(sender: AppBarLayout, verticalOffset: Int) {
        val headerHeight = expandedHeaderHeight - parentActivity.actionBarHeight

        var temp = sender.totalScrollRange - abs(verticalOffset)
        // Fraction of the header still visible, e.g. expanded height 400, action bar 100, scroll
        // range 300, offset -150: (300 - 150) / 300 = 0.5.
        var delta = temp.toFloat() / headerHeight
        // Values just short of fully expanded snap to 1 so the header views reach full opacity.
        if (delta in 0.94..0.99)
            delta = 1f

        parentActivity.ctlHeader.title = if (temp > 0 || MainActivity.todosFragment.todoItems.isEmpty()) {
            " "
        } else {
            if (todoPosition < MainActivity.todosFragment.todoItems.size) MainActivity.todosFragment.todoItems[todoPosition].title
            else " "
        }

        // The options menu takes over from the floating buttons only once the header is fully
        // collapsed.
        setHasOptionsMenu(temp == 0)

        efabStatusMenu?.apply {
            alpha = delta

            // A view at zero alpha is made INVISIBLE so it stops taking touches while still
            // keeping its place in the layout.
            visibility = if (alpha == 0f)
                View.INVISIBLE
            else
                View.VISIBLE
        }
        efabGoToMap?.apply {
            alpha = delta

            visibility = if (alpha == 0f)
                View.INVISIBLE
            else
                View.VISIBLE
        }
        (llHeader[0] as TextView).alpha = delta
        (llHeader[1] as TextView).alpha = delta
        tvTodoAddedAt.alpha = delta
    }

    internal fun attachedTcMediaItemClick(position: Int) {
        val attachedIntent = Intent(Intent.ACTION_VIEW)
        // The read grant lets the external viewer open the content URI.
        attachedIntent.flags = attachedIntent.flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Type 1 opens as a JPEG image and type 2 as an MP4 video; any other value launches the
        // view intent with no data set.
        when(attachedTcMediaItems[position].uriType) {
            1 ->
                attachedIntent.setDataAndType(attachedTcMediaItems[position].uri, "image/jpeg")
            2 ->
                attachedIntent.setDataAndType(attachedTcMediaItems[position].uri, "video/mp4")
        }

        viewAttachedMediaResult.launch(attachedIntent)
    }
    internal fun attachedTcMediaRemoveItemClick(position: Int) {
        CustomMessage(requireContext(),
            android.R.drawable.ic_dialog_info,
            getString(ru.elnoro.message.R.string.mt_question),
            getString(ru.elnoro.message.R.string.msg_really_want_to_remove_attached_item),
            onPositiveButtonClick = { dialog, _ ->
                dialog.cancel()

                spMediaLocationsLog.edit {
                    // The location log is keyed by the URI string, so its entry is dropped
                    // together with the item.
                    remove(attachedTcMediaItems[position].uri.toString())
                }

                // Удаление из внешнего хранилища
                with (parentActivity.applicationContext.contentResolver) {
                    val projection: Array<String>? = null
                    val selection: String? = null
                    val selectionArgs: Array<String>? = null
                    val sortOrder: String? = null
                    query(attachedTcMediaItems[position].uri, projection, selection, selectionArgs, sortOrder)
                        ?.use { cursor ->
                            with (cursor) {
                                // The file is deleted only when the query finds a row, and a
                                // refused delete is ignored so the item still leaves the list.
                                if (moveToNext()) {
                                    try {
                                        delete(attachedTcMediaItems[position].uri, null, null)
                                    }
                                    catch (securityException: Exception) { }
                                }
                            }
                        }
                }

                attachedTcMediaItems.removeAt(position)
                attachedTcMediaAdapter?.notifyItemRemoved(position)
                if (attachedTcMediaItems.isNotEmpty()) {
                    rvAttachedTcMedia.scrollToPosition(attachedTcMediaItems.size - 1)

                    // The click closures capture an index, so after a removal every later item
                    // would point one slot too far; rebinding all of them with their current index
                    // keeps clicks and removals aimed at the right item.
                    attachedTcMediaItems.forEachIndexed { index, item ->
                        item.apply {
                            setOnItemClickListener { attachedTcMediaItemClick(index) }
                            setOnRemoveItemClickListener { attachedTcMediaRemoveItemClick(index) }
                        }
                        attachedTcMediaAdapter?.notifyItemChanged(index)
                    }
                }
                etTodoMessageTextChanged(etTodoMessage.text.toString())

                if (attachedTcMediaItems.isEmpty() && rvAttachedTcMedia.visibility == View.VISIBLE)
                    rvAttachedTcMedia.visibility = View.GONE
            }
        ).show()
    }
}
