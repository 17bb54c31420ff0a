package ru.elnoro.asusr

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlinx.coroutines.delay
import kotlin.math.ceil

class TodoContentsFragment : Fragment() {
    lateinit var parentActivity: MainActivity
    var todoPosition = -1
    private lateinit var tvTodoAddedAt: TextView
    private lateinit var llHeader: LinearLayout
    lateinit var bAttachTcMedia: AppCompatButton
    private lateinit var etTodoMessage: EditText

    var efabStatusMenu: ExtendedFloatingActionButton? = null
    private var efabGoToMap: ExtendedFloatingActionButton? = null
    private var cameraAvailable = false
    private var mediaStorageGranted = false

    // Grows the header step by step while fading its controls in; returns the final header height.
    private suspend fun expandHeader() : Int {
        val expandedHeaderMargin = intArrayOf(
            llHeader.paddingTop + llHeader.paddingBottom,
            llHeader[0].paddingTop,
            llHeader[1].paddingTop,
            llHeader[2].paddingTop,
        )

        val layoutParams = parentActivity.ablHeader.layoutParams
        layoutParams.height += parentActivity.actionBarHeight
        parentActivity.ablHeader.layoutParams = layoutParams
        // Suspends so the new height can be laid out before child positions and heights are read.
        delay(10)

        while (true) {
            // Alpha follows how far the first header child has been pushed down, relative to one
            // action bar height. For example, top 28 with a bar height of 56 gives 0.5.
            val reverseAnimatedRatio = llHeader[0].top.toFloat() / parentActivity.actionBarHeight

            efabStatusMenu?.alpha = reverseAnimatedRatio
            efabGoToMap?.alpha = reverseAnimatedRatio

            (llHeader[0] as TextView).alpha = reverseAnimatedRatio
            (llHeader[1] as TextView).alpha = reverseAnimatedRatio

            tvTodoAddedAt.alpha = reverseAnimatedRatio

            val headerElemsHeight = llHeader[0].height + llHeader[1].height + llHeader[2].height
            val headerElemsMarginsHeight = expandedHeaderMargin.sum()
            val ll = headerElemsHeight + headerElemsMarginsHeight
            // Stops once the children plus their paddings fit inside the header.
            if(ll < parentActivity.ablHeader.height) {
                val layoutParams = parentActivity.ablHeader.layoutParams
                // The last step adds only the remaining fraction of a bar height. With a ratio of
                // 0.5 and a bar height of 56, this adds ceil(28) = 28.
                layoutParams.height += ceil(parentActivity.actionBarHeight * (1 - reverseAnimatedRatio)).toInt()
                parentActivity.ablHeader.layoutParams = layoutParams
                delay(10)
                break
            }

            val layoutParams = parentActivity.ablHeader.layoutParams
            layoutParams.height += parentActivity.actionBarHeight
            parentActivity.ablHeader.layoutParams = layoutParams
            delay(10)
        }
        // The loop may end with a ratio below 1, so every control is made fully opaque.
        efabStatusMenu?.alpha = 1.0f
        efabGoToMap?.alpha = 1.0f

        (llHeader[0] as TextView).alpha = 1.0f
        (llHeader[1] as TextView).alpha = 1.0f

        tvTodoAddedAt.alpha = 1.0f
        return parentActivity.ablHeader.height
    }

    /**
     * Sets which controls are enabled and returns the matching hint text.
     */
    private fun setControlsState(): String {
        if (getTodoItemType() == 2) {
            efabStatusMenu?.isEnabled = false
            bAttachTcMedia.isEnabled = false
            etTodoMessage.isEnabled = false
            return getString(R.string.tfh_todo_already_completed)
        }
        else if (!TrackerService.isRunning) {
            efabStatusMenu?.isEnabled = false
            return getString(R.string.tfh_start_work_first)
        }

        // Another item of type 1 blocks the status menu for this one.
        if (TrackerService.isRunning &&
            MainActivity.todosFragment.todoItems.any { item ->
            item.itemType == 1 &&
            item.todoId != MainActivity.todosFragment.todoItems[todoPosition].todoId
        }) {
            efabStatusMenu?.isEnabled = false
            return getString(R.string.tfh_accepted_todo_already_exists)
        }

        return if (TrackerService.isRunning && getTodoItemType() == 0) {
            efabStatusMenu?.isEnabled = true
            getString(R.string.tfh_accept_todo_first)
        } else {
            efabStatusMenu?.isEnabled = true

            bAttachTcMedia.isEnabled = cameraAvailable && mediaStorageGranted
            etTodoMessage.isEnabled = true
            getString(R.string.tfh_todo_message_placeholder)
        }
    }
}
