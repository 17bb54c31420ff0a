package ru.elnoro.asusr

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.adapters.TodosAdapter

// The handlers for attaching media and submitting a todo content item, and the
// helpers that read a picture's file path and move a compressed picture to its
// destination. It uses these members declared in the rest of the class:
//   val binding: FragmentTodoContentsBinding
//   private fun etTodoMessageTextChanged(text: String)
//   private fun pmiPickPictureClick(buttonId: Int, buttonType: String)
//   private fun pmiTakePictureClick(buttonId: Int, buttonType: String)
//   fun queuedTciStatusChanged(item: UploaderService.QueuedTodoContentItem)
//   fun remoteTcMediaItemClick(tcItemPosition: Int, rmItemPosition: Int)
class TodoContentsFragment : Fragment() {
    internal var todoContentsAdapter: TodoContentsAdapter? = null

    private val attachedTcMediaItems = ArrayList<AttachedTcMediaAdapter.AttachedTcMediaItem>()
    private var attachedTcMediaAdapter: AttachedTcMediaAdapter? = null

    internal val todoContentItems = ArrayList<TodoContentsAdapter.TodoContentItem>()
    internal var todoPosition = -1

    private lateinit var rvAttachedTcMedia: RecyclerView

    private lateinit var etTodoMessage: EditText

    internal var pictureButtonId: Int? = null

    private fun bAttachTcMediaClick(view: View) {
        if ((MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).pictureButtons != null) {
            val bAttachTcMedia = PopupMenu(requireContext(), view)

            // Group 0 holds one capture entry per button. Buttons whose type is neither "photo"
            // nor "video" still get an entry, but it does nothing and returns false.
            run {
                (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).pictureButtons!!.forEach { button ->
                    val fragment = this

                    bAttachTcMedia.menu.add(0, Menu.NONE, Menu.NONE, button.buttonCaption)
                        .setOnMenuItemClickListener {
                            when {
                                button.buttonType == "photo" || button.buttonType == "video" -> {
                                    fragment.pmiTakePictureClick(buttonId = button.buttonId,
                                        buttonType = button.buttonType)

                                    true
                                }

                                else -> {
                                    false
                                }
                            }
                        }
                }
            }

            // Group 1 repeats the same buttons as pick-from-file entries. Group 1 is added after
            // group 0, so it shows below the divider enabled further down.
            run {
                (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).pictureButtons!!.forEach { button ->
                    val fragment = this

                    bAttachTcMedia.menu.add(1, Menu.NONE, Menu.NONE, "${button.buttonCaption} из файла")
                        .setOnMenuItemClickListener {
                            when {
                                button.buttonType == "photo" || button.buttonType == "video" -> {
                                    fragment.pmiPickPictureClick(buttonId = button.buttonId,
                                        buttonType = button.buttonType)

                                    true
                                }

                                else -> {
                                    false
                                }
                            }
                        }
                }
            }

            bAttachTcMedia.menu.setGroupDividerEnabled(true)
            bAttachTcMedia.show()
        }
    }

    private fun bSubmitTodoContentClick() {
        hideKeyboard()

        // Blank or whitespace-only input gives a null caption, not an empty string.
        val caption = when {
            etTodoMessage.text.trim().toString() != "" -> {
                etTodoMessage.text.trim().toString()
            }

            else -> null
        }

        // The media copies must be built before attachedTcMediaItems is emptied below; otherwise
        // the submitted item would lose its attachments.
        val media = when {
            attachedTcMediaItems.isNotEmpty() -> {
                ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>().apply {
                    repeat(attachedTcMediaItems.size) { i ->
                        add(
                            RemoteTcMediaAdapter.RemoteTcMediaItem(uri = attachedTcMediaItems[i].uri,
                                uriType = attachedTcMediaItems[i].uriType,
                                displayName = attachedTcMediaItems[i].displayName,
                                size = attachedTcMediaItems[i].size,
                                duration = attachedTcMediaItems[i].duration,
                                pictureButtonId = attachedTcMediaItems[i].pictureButtonId)
                        )
                    }
                }
            }

            else -> null
        }

        etTodoMessage.setText(null)

        // Removes from the end. After each removal the list size equals the index just removed:
        // with 3 items, index 2 is removed, the size becomes 2, and 2 is notified.
        repeat(attachedTcMediaItems.size) {
            attachedTcMediaItems.removeAt(attachedTcMediaItems.size - 1)
            attachedTcMediaAdapter?.notifyItemRemoved(attachedTcMediaItems.size)
        }
        if (rvAttachedTcMedia.visibility == View.VISIBLE) {
            rvAttachedTcMedia.visibility = View.GONE
        }
        // Passes the now-empty text through the change handler so dependent UI matches the cleared
        // field.
        etTodoMessageTextChanged(text = etTodoMessage.text.toString())

        when {
            // Nothing is added or queued when there is neither a caption nor an attachment.
            caption != null || media != null -> {
                when {
                    // The first item replaces the placeholder with the list.
                    binding.tvTodoContentsPlaceholder.visibility == View.VISIBLE -> {
                        binding.tvTodoContentsPlaceholder.visibility = View.INVISIBLE
                        binding.rvTodoContents.visibility = View.VISIBLE
                    }
                }

                todoContentItems.add(
                    TodoContentsAdapter.TodoContentItem(todoContentId = System.currentTimeMillis(),
                        message = caption,
                        itemType = 0,
                        remoteTcMediaItems = media)
                )
                // Index of the new item. The scroll, the media click listeners and the queued copy
                // below all use it.
                val scrollToPosition = todoContentItems.size - 1
                todoContentsAdapter?.notifyItemInserted(scrollToPosition)

                // The scroll runs after a 50 ms pause. Because it is launched in lifecycleScope,
                // it is cancelled if the fragment is destroyed first.
                lifecycleScope.launch {
                    delay(50)
                    binding.rvTodoContents.scrollToPosition(scrollToPosition)
                }

                when {
                    todoContentItems[scrollToPosition].remoteTcMediaItems != null -> {
                        repeat(todoContentItems[scrollToPosition].remoteTcMediaItems!!.size) { i ->
                            todoContentItems[scrollToPosition].remoteTcMediaItems!![i].setOnItemClickListener { rmItemPosition ->
                                remoteTcMediaItemClick(tcItemPosition = scrollToPosition,
                                    rmItemPosition = rmItemPosition)
                            }
                        }
                    }
                }

                when {
                    // The service is started, and its prefs and queue callback are set, only when
                    // it is not already running, so the callback is registered once per run.
                    !UploaderService.isRunning -> {
                        ContextCompat.startForegroundService(requireContext(),
                            Intent(requireContext(), UploaderService::class.java))

                        UploaderService.spQueuedTciLog = requireContext().getSharedPreferences(getString(R.string.fk_queued_tci_log),
                            Context.MODE_PRIVATE)

                        UploaderService.tciQueue.addOnListChangedCallback(UploaderService.tciQueueCallbacks)
                    }
                }

                UploaderService.tciQueue.add(UploaderService.QueuedTodoContentItem(todoId = (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoId,
                    todoContentId = todoContentItems[scrollToPosition].todoContentId!!,
                    todoContentsAdapter = null,
                    title = todoContentItems[scrollToPosition].title,
                    message = todoContentItems[scrollToPosition].message,
                    itemTypeId = null,
                    itemType = todoContentItems[scrollToPosition].itemType,
                    remoteTcMediaItems = when {
                        todoContentItems[scrollToPosition].remoteTcMediaItems != null -> {
                            ArrayList<RemoteTcMediaAdapter.RemoteTcMediaItem>().apply {
                                repeat(todoContentItems[scrollToPosition].remoteTcMediaItems!!.size) { i ->
                                    add(RemoteTcMediaAdapter.RemoteTcMediaItem(uri = todoContentItems[scrollToPosition].remoteTcMediaItems!![i].uri,
                                        uriType = todoContentItems[scrollToPosition].remoteTcMediaItems!![i].uriType,
                                        displayName = todoContentItems[scrollToPosition].remoteTcMediaItems!![i].displayName,
                                        size = todoContentItems[scrollToPosition].remoteTcMediaItems!![i].size,
                                        duration = todoContentItems[scrollToPosition].remoteTcMediaItems!![i].duration,
                                        pictureButtonId = todoContentItems[scrollToPosition].remoteTcMediaItems!![i].pictureButtonId))
                                }
                            }
                        }

                        else -> null
                    },
                    callerStatusChanged = this::queuedTciStatusChanged
                ))
            }
        }
    }

    /**
     * Returns null when the query returns no cursor or no rows. Only the first row is read. Throws
     * if the cursor lacks the DATA column.
     */
    private fun getFilePath(cr: ContentResolver, uri: Uri): String? {
        var filePath: String? = null

        cr.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToNext()) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                filePath = cursor.getString(columnIndex)
            }
        }

        return filePath
    }

    private fun moveCompressedPicture(cr: ContentResolver,
                                      filePath: File,
                                      contentUri: Uri,
                                      callback: (success: Boolean, ex: Exception?) -> Unit) {
        // The copy runs on a new thread. The callback is invoked on that thread, not the main
        // thread.
        Thread {
            try {
                val srcStream = FileInputStream(filePath)

                // A null output stream throws here and is reported through callback(false, ex).
                val destStream = cr.openOutputStream(contentUri)!!
                srcStream.copyTo(destStream)
                destStream.close()

                srcStream.close()
                // The source file is deleted only after a full copy. The result of delete is not
                // checked.
                filePath.delete()
                callback(true, null)
            } catch (ex: Exception) {
                callback(false, ex)
            }
        }.apply {
            start()
        }
    }
}
