package ru.elnoro.asusr

import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.json.JSONArray
import org.json.JSONObject
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.adapters.TodosAdapter

class TodoContentsFragment : Fragment() {
	private lateinit var spMediaLocationsLog: SharedPreferences
	private val attachedTcMediaItems = ArrayList<AttachedTcMediaAdapter.AttachedTcMediaItem>()
	var todoPosition = -1
	val todoContentItems = ArrayList<TodoContentsAdapter.TodoContentItem>()
	var todoContentsAdapter: TodoContentsAdapter? = null
	var mmiStatusMenu: MenuItem? = null
	var efabStatusMenu: ExtendedFloatingActionButton? = null
	lateinit var parentActivity: MainActivity

	private fun restoreAttachedTcMediaItems(fragment: TodoContentsFragment) {
		for (m in fragment.spMediaLocationsLog.all) {
			val keyUri = m.key
			val mediaLocation = m.value.toString()

			// проверим к какой заявке относится
			val items1 = mediaLocation.substringBefore('>')

			if (items1.toLong() != (MainActivity.todosFragment.todoItems[fragment.todoPosition] as TodosAdapter.TodoItem).todoId) continue

			// проверим, не этот ли файл уже добавлен в Очередь
			val uri = Uri.parse(keyUri)
			// Files already in the upload queue are shown from the queue, so they are not attached
			// a second time.
			if (fragment.mediaItemIsAtQueue(items1.toLong(), uri)) continue

			val matchResult = Regex(">([0-9]+)<", RegexOption.IGNORE_CASE).find(mediaLocation)!!
			val pictureButtonId = matchResult.groups[1]!!.value.toInt()

			val cursor = fragment.requireContext().applicationContext.contentResolver.query(
				uri,
				null,
				null,
				null,
				null
			)
			cursor?.use { cursor1 ->
				// moveToFirst() must be called before other operation: update UI, store openable... etc.
				cursor1.moveToFirst()

				val displayName = cursor1.getString(
					cursor1.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
				)
				val mimeType = cursor1.getString(
					cursor1.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
				)
				// If the size is unknown, the value stored is null.  But since an
				// int can't be null in Java, the behavior is exactly the same as an
				// int type has. For the sake of readability, we don't assign it to
				// null, but use 0L instead.
				val size = cursor1.getLong(
					cursor1.getColumnIndexOrThrow(OpenableColumns.SIZE)
				)
				val durationColumnIndex = cursor1.getColumnIndex(MediaStore.Video.Media.DURATION)
				val duration =
					if (cursor1.isNull(durationColumnIndex)) null else cursor1.getLong(
						durationColumnIndex
					)

				// Only JPEG/PNG (1) and MP4 (2) can become draft attachments.
				val mediaType = when (mimeType) {
					"image/jpeg", "image/png" -> 1
					"video/mp4" -> 2
					else -> null
				}

				if (mediaType != null) {
					val draftMedia = AttachedTcMediaAdapter.AttachedTcMediaItem(
						Uri.parse(keyUri),
						mediaType,
						displayName,
						size,
						duration,
						pictureButtonId
					)
					fragment.displayAttachedTcMediaItem(draftMedia)
				} else {
					// This return leaves the whole method, not just the cursor block, so log
					// entries after one with an unsupported MIME type are not restored.
					return
				}
			}
		}
	}

	private fun restoreSubmittingFiles(
		fragment: TodoContentsFragment,
		todoContentItemPosition: Int,
		item: UploaderService.QueuedTodoContentItem?
	) {
		// Without queued media, no status listener is attached here.
		if (item==null || item.remoteTcMediaItems==null) return

		// The target item's remoteTcMediaItems must already be a list. Callers create it only when
		// there are files or queued media.
		item.remoteTcMediaItems!!.forEach { attachedTcMediaItem ->
			fragment.todoContentItems[todoContentItemPosition].remoteTcMediaItems!!.add(
				RemoteTcMediaAdapter.RemoteTcMediaItem(
					attachedTcMediaItem.uri,
					attachedTcMediaItem.uriType,
					attachedTcMediaItem.displayName,
					attachedTcMediaItem.size,
					attachedTcMediaItem.duration,
					attachedTcMediaItem.pictureButtonId,
					attachedTcMediaItem.incomingFileName,
					attachedTcMediaItem.itemType,
					{ rmItemPosition ->
						fragment.remoteTcMediaItemClick(todoContentItemPosition, rmItemPosition)
					}
				)
			)
			// notify adapter that new item was inserted
			fragment.todoContentItems[todoContentItemPosition].remoteTcMediaAdapter?.notifyItemInserted(
				fragment.todoContentItems[todoContentItemPosition].remoteTcMediaItems!!.size - 1
			)
		}

		item.setOnStatusChanged {
			fragment.queuedTciStatusChanged(item)
		}
	}

	fun displayTodoContents(
		todoContents: JSONArray,
		todoButtons: JSONObject,
		pictureButtons: JSONArray
	) {
		binding.rlWaitingForResponseWrapper.visibility = View.GONE

		if (todoButtons.length() > 0) {
			setTodoButtons(todoButtons)
		}

		// установим панель с кнопками на пикэксах
		setPictureButtons(pictureButtons)

		// If the adapter already has items, the list is not rebuilt, which keeps repeated calls
		// from duplicating rows. Buttons above are still refreshed on every call.
		if (todoContents.length() == 0 || todoContentsAdapter!!.itemCount > 0) {
			return
		}

		// В соответствии с наличием контента меняем видимость RecyclerView и TextView
		if (binding.rvTodoContents.visibility == View.INVISIBLE) {
			binding.tvTodoContentsPlaceholder.visibility = View.INVISIBLE
			binding.rvTodoContents.visibility = View.VISIBLE
		}

		todoContentItems.clear()
		for (i in 0 until todoContents.length()) {
			// A title is shown only for admin messages with a non-empty title.
			val tciBool =
				todoContents.getJSONObject(i).getBoolean("is_from_admin") && !todoContents.getJSONObject(
					i
				).isNull("title") && todoContents.getJSONObject(
					i
				).getString("title") != ""
			val backgroundColor = if (todoContents.getJSONObject(i)
					.has("background_color") && !todoContents.getJSONObject(
					i
				).isNull("background_color")
			) {
				// An empty colour string counts as no colour.
				if (todoContents.getJSONObject(i).getString("background_color")!!.isNotEmpty()) todoContents.getJSONObject(
					i
				).getString("background_color") else null
			} else null

			val message = if (!todoContents.getJSONObject(i).isNull("message")) {
				todoContents.getJSONObject(i).getString("message")
			} else null

			val contentFiles = todoContents.getJSONObject(i).getJSONArray("content_files")

			todoContentItems.add(
				TodoContentsAdapter.TodoContentItem(
					todoContents.getJSONObject(i).getLong("id"),
					if (tciBool) todoContents.getJSONObject(i).getString("title") else null,
					message,
					todoContents.getJSONObject(i).getString("posted_at"),
					0,
					backgroundColor,
					if (contentFiles.length() > 0) ArrayList() else null
				)
			)

			// notify adapter that new item was inserted
			todoContentsAdapter?.notifyItemInserted(
				todoContentItems.size - 1
			)

			// Items without files keep a null media list and need no queue or media lookup.
			if (contentFiles.length() <= 0) continue

			/**
			 * проверим, есть ли в Queue данного tci, и если есть, то заполним вложения по данным об этих tci
			 */
			val qTci = UploaderService.tciQueue.firstOrNull { tci -> tci.todoContentIdFromServer==todoContentItems[i].todoContentId }
			// While this item is still being uploaded, its attachments come from the queue instead
			// of the server file list.
			if (qTci != null) {
				restoreSubmittingFiles(this, i, qTci)
				continue
			}

			// отобразим медиа-файлы сообщения
			displayTcMedia(
				this,
				contentFiles,
				todoContentItems[i]
			)

			if (todoContentItems[i].remoteTcMediaItems == null) continue

			// обработчик нажатия на медиа-элемент
			for (rmi in todoContentItems[i].remoteTcMediaItems!!.indices) {
				todoContentItems[i].remoteTcMediaItems!![rmi].setOnItemClickListener { remoteTciMediaItemPosition ->
					remoteTcMediaItemClick(i, remoteTciMediaItemPosition)
				}

				// обработчик долгого нажатия на медиа-элемент
				todoContentItems[i].remoteTcMediaItems!![rmi].setOnItemLongClickListener { remoteTciMediaItemPosition ->
					remoteTcMediaItemLongClick(i, remoteTciMediaItemPosition)
				}
			}
		}

		// проверим, что у нас есть данные в tciQueue по этому todo
		var position = todoContentItems.size
		val qtciItems = UploaderService.tciQueue.filter { tci ->
			tci.todoId == (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoId && tci.itemType == 0
		}
		if (qtciItems.isNotEmpty()) {
			qtciItems.forEach { qtci ->
				qtci.setOnStatusChanged {
					queuedTciStatusChanged(it)
				}
				val tci = TodoContentsAdapter.TodoContentItem(
					qtci.todoContentIdFromClient,
					qtci.title,
					qtci.message,
					null,
					qtci.itemType,
					null,
					if (qtci.remoteTcMediaItems?.isNotEmpty()==true) ArrayList() else null
				)
				todoContentItems.add(tci)
				// notify adapter that new item was inserted
				todoContentsAdapter?.notifyItemInserted(position)
				restoreSubmittingFiles(this, position, qtci)
				position++
			}
		}

		// проскролим к последнему tci-item
		binding.rvTodoContents.scrollToPosition(todoContentItems.size - 1)

		// свернём шапку, если туду-контентов больше одного
		if (todoContentItems.size > 1) {
			parentActivity.ablHeader.setExpanded(false, true)
		}

		// проверим, есть ли залогированные данные по файлам и если есть заносим их в список аттачей
		if (spMediaLocationsLog.all.isNotEmpty() && attachedTcMediaItems.isEmpty())
			restoreAttachedTcMediaItems(this)

		// включим меню смены статусов, если оно было выключено и если мы выполняем задание (при любом статусе)
		if (TrackerService.isRunning() && (efabStatusMenu?.isEnabled == false && todoButtons.length() > 0 || // для быстрого меню
					mmiStatusMenu?.isEnabled == false && todoButtons.length() > 0) // для общего меню
		) {
			efabStatusMenu?.isEnabled = true
			mmiStatusMenu?.isEnabled = true
		}
	}
}
