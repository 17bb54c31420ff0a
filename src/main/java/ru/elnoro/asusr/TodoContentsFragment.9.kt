package ru.elnoro.asusr

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.RemoteTcMediaAdapter.RemoteTcMediaItem
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.message.CustomMessage

class TodoContentsFragment : Fragment() {
    // ================== Properties ==================//
    lateinit var parentActivity: MainActivity
    private lateinit var bSubmitTodoContent: AppCompatButton
    var todoPosition = -1

    private lateinit var rvAttachedTcMedia: RecyclerView
    private var attachedTcMediaAdapter: AttachedTcMediaAdapter? = null
    private val attachedTcMediaItems = ArrayList<AttachedTcMediaAdapter.AttachedTcMediaItem>()

    private fun displayAttachedTcMediaItem(attachedTcMediaItem: AttachedTcMediaAdapter.AttachedTcMediaItem) {
        // The adapter and its horizontal layout are created lazily on the first attachment.
        if (attachedTcMediaAdapter == null) {
            // Создаем адаптер горизонтального списка прикрепленных медиафайлов
            attachedTcMediaAdapter =
                AttachedTcMediaAdapter(attachedTcMediaItems)
            rvAttachedTcMedia.adapter = attachedTcMediaAdapter
            rvAttachedTcMedia.layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        }
        // Если такой файл уже добавлен к списку, выводим сообщение.
        for (attachedItem in attachedTcMediaItems) {
            // Duplicates are detected by URI; the notice is shown and the list stays unchanged.
            if (attachedItem.uri == attachedTcMediaItem.uri) {
                val title = getString(ru.elnoro.message.R.string.mt_notice)
                val message = getString(ru.elnoro.message.R.string.msg_file_already_attached)
                CustomMessage(
                    context = requireContext(),
                    iconResId = android.R.drawable.ic_dialog_info,
                    title = title,
                    text = message,
                ).show()
                return
            }
        }

        if (rvAttachedTcMedia.visibility == View.GONE) rvAttachedTcMedia.visibility = View.VISIBLE

        attachedTcMediaItems.add(attachedTcMediaItem)
        // The new item is always last, so its index is size - 1.
        val index = attachedTcMediaItems.size - 1
        val item = attachedTcMediaItems[index]
        item.setOnItemClickListener { position -> attachedTcMediaItemClick(position) }
        item.setOnRemoveItemClickListener { position -> attachedTcMediaRemoveItemClick(position) }
        attachedTcMediaAdapter?.notifyItemInserted(index)
        // Прокручиваем RecyclerView к последней добавленной позиции
        rvAttachedTcMedia.scrollToPosition(index)

        // Submitting becomes possible once at least one attachment is present.
        if (!bSubmitTodoContent.isEnabled) bSubmitTodoContent.isEnabled = true
    }

    private fun findTcMediaItem(
        fragment: TodoContentsFragment,
        tcMediaItemName: String,
        mediaType: String,
        incomingName: String? = null
    ): RemoteTcMediaItem? {
        // JPEG/PNG are looked up in Images, MP4 in Video, everything else in Downloads, all on the
        // primary external volume.
        val mediaTableUri: Uri = when (mediaType) {
            "image/jpeg", "image/png" -> {
                // Для изображений
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }

            "video/mp4" -> {
                // Для видео
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }

            else -> {
                // Для всех остальных типов используем коллекцию Downloads
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
        }

        // Значения передаются через selectionArgs, чтобы кавычки в именах не ломали запрос
        val selection = "relative_path like ? and _display_name = ?"
        val relativePathPattern = if (incomingName != null)
            "%${
                fragment.getString(R.string.app_name_en)
            }/${incomingName}%"
        else
            "%${
                fragment.getString(R.string.app_name_en)
            }/${(MainActivity.todosFragment.todoItems[fragment.todoPosition]).todoId}%"

        var tcMediaItem: RemoteTcMediaItem? = null
        val cursor = fragment.parentActivity.applicationContext.contentResolver.query(
            mediaTableUri, null, selection, arrayOf(relativePathPattern, tcMediaItemName), null
        )
        cursor?.use { cursor ->
            if (!cursor.moveToNext()) {
                // Returning from inside use still closes the cursor. Only the first matching row
                // is ever read.
                return null
            }
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
            val size =
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))

            val durationColumnIndex =
                cursor.getColumnIndex(MediaStore.Video.Media.DURATION)

            // Duration is null when the column holds no value, as for images and other files.
            val duration = if (!cursor.isNull(durationColumnIndex)) {
                cursor.getLong(durationColumnIndex)
            } else {
                null
            }

            // The item's URI is built from the queried collection plus the row id, so it points
            // into that same table.
            val contentUri = ContentUris.withAppendedId(mediaTableUri, id)

            // 1 — изображение, 2 — видео, 0 — прочие файлы
            val type = when (mediaType) {
                "image/jpeg", "image/png" -> 1

                "video/mp4" -> 2

                else -> 0
            }
            tcMediaItem = RemoteTcMediaItem(
                uri = contentUri,
                type = type,
                tcMediaItemName = tcMediaItemName,
                size = size,
                duration = duration,
            )
        }
        return tcMediaItem
    }

    private fun displayTcMedia(
        fragment: TodoContentsFragment, tcMediaJson: JSONArray,
        todoContentItem: TodoContentsAdapter.TodoContentItem
    ) {
        for (j in 0..<tcMediaJson.length()) {
            val tcMediaItemName = tcMediaJson.getJSONObject(j).getString("name")

            // optInt gives 0 for a missing or non-numeric value, so only a positive button_id is
            // kept.
            val buttonId = if (tcMediaJson.getJSONObject(j).optInt("button_id") > 0)
                tcMediaJson.getJSONObject(j).optInt(
                    "button_id"
                )
            else
                null

            // optString gives "" for a missing key, so incomingName is either null or non-empty.
            val incomingName = if (tcMediaJson.getJSONObject(j).optString("incoming_name") != "")
                tcMediaJson.getJSONObject(j).optString("incoming_name")
            else
                null

            val extension = tcMediaItemName.substringAfterLast('.')
            val mediaType = when (extension) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "mp4" -> "video/mp4"
                else -> "*/*" // fallback: любые другие типы файлов
            }

            // 1 — изображение, 2 — видео, 0 — прочие файлы
            val mediaTypeInt = when (mediaType) {
                "image/jpeg", "image/png" -> 1
                "video/mp4" -> 2
                else -> 0
            }

            // Only the folder directly holding the file is kept: "a/b/c.jpg" gives "b". With no
            // '/', both calls return the whole string, so "c.jpg" stays "c.jpg".
            val subPath =
                if (tcMediaJson.getJSONObject(j).has("incoming_name") &&
                    !tcMediaJson.getJSONObject(j).isNull("incoming_name")
                ) {
                    if (tcMediaJson.getJSONObject(j).getString("incoming_name").isNotEmpty())
                        tcMediaJson.getJSONObject(j).getString("incoming_name")
                            .substringBeforeLast('/')
                            .substringAfterLast('/')
                    else null
                } else null

            // getBoolean throws if is_uploaded is missing or not a boolean, aborting the rest of
            // the array.
            val uploaded = tcMediaJson.getJSONObject(j).getBoolean("is_uploaded")
            val foundTcMediaItem = findTcMediaItem(fragment, tcMediaItemName, mediaType, subPath)

            when {
                // не загружен на сервер и в хранилище отсутствует
                !uploaded && foundTcMediaItem == null -> {
                    todoContentItem.remoteTcMediaItems?.add(
                        RemoteTcMediaItem(
                            uri = null,
                            type = mediaTypeInt,
                            tcMediaItemName = tcMediaItemName,
                            size = null,
                            duration = null,
                            buttonId = buttonId,
                            incomingName = null,
                            sourceType = 0
                        )
                    )
                }

                // не загружен на сервер, но в хранилище присутствует
                !uploaded && foundTcMediaItem != null -> {
                    todoContentItem.remoteTcMediaItems?.add(
                        RemoteTcMediaItem(
                            uri = foundTcMediaItem.uri,
                            type = mediaTypeInt,
                            tcMediaItemName = tcMediaItemName,
                            size = foundTcMediaItem.size,
                            duration = foundTcMediaItem.duration,
                            buttonId = buttonId,
                            incomingName = incomingName,
                            sourceType = 0
                        )
                    )
                }

                // загружен на сервер, но в хранилище отсутствует
                uploaded && foundTcMediaItem == null -> {
                    // Uploaded but absent locally: 4 when it has an incoming name, 3 otherwise.
                    val sourceType =
                        if (incomingName != null) 4
                        else 3
                    todoContentItem.remoteTcMediaItems?.add(
                        RemoteTcMediaItem(
                            uri = null,
                            type = mediaTypeInt,
                            tcMediaItemName = tcMediaItemName,
                            size = if (tcMediaJson.getJSONObject(j).optLong(
                                    "size",
                                    0
                                ) > 0
                            ) tcMediaJson.getJSONObject(j).getLong("size") else null,
                            duration = null,
                            buttonId = buttonId,
                            incomingName = incomingName,
                            sourceType = sourceType
                        )
                    )
                }

                // загружен на сервер и в хранилище присутствует
                else -> {
                    // A positive server size wins; otherwise the size read from storage is used.
                    val size =
                        if (tcMediaJson.getJSONObject(j).optLong(
                                "size",
                                0
                            ) > 0
                        ) tcMediaJson.getJSONObject(
                            j
                        )
                            .getLong("size") else foundTcMediaItem?.size
                    // Both branches drop buttonId. An empty incomingName gives type 3 with no
                    // name; otherwise type 6 keeps it.
                    if (incomingName == "") {
                        todoContentItem.remoteTcMediaItems?.add(
                            RemoteTcMediaItem(
                                uri = foundTcMediaItem?.uri,
                                type = mediaTypeInt,
                                tcMediaItemName = tcMediaItemName,
                                size = size,
                                duration = foundTcMediaItem?.duration,
                                buttonId = null,
                                incomingName = null,
                                sourceType = 3
                            )
                        )

                    } else {
                        todoContentItem.remoteTcMediaItems?.add(
                            RemoteTcMediaItem(
                                uri = foundTcMediaItem?.uri,
                                type = mediaTypeInt,
                                tcMediaItemName = tcMediaItemName,
                                size = size,
                                duration = foundTcMediaItem?.duration,
                                buttonId = null,
                                incomingName = incomingName,
                                sourceType = 6
                            )
                        )
                    }
                }
            }
            // Each iteration appends exactly one item, so the last index is the one just added.
            val lastIndex = todoContentItem.remoteTcMediaItems!!.size - 1
            todoContentItem.remoteTcMediaAdapter?.notifyItemInserted(lastIndex)
        }
    }

    private fun mediaItemIsAtQueue(todoId: Long, uri: Uri): Boolean {
        val tcItems = UploaderService.tciQueue
            .filter { it.todoId == todoId && !it.remoteTcMediaItems.isNullOrEmpty() }
        if (tcItems.isEmpty()) return false
        return tcItems.any { tcItem ->
            tcItem.remoteTcMediaItems!!.any { it.uri == uri }
        }
    }
}
