package ru.elnoro.asusr

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.TodosAdapter
import ru.elnoro.asusr.databinding.FragmentTodoContentsBinding

@RequiresApi(Build.VERSION_CODES.Q)
class TodoContentsFragment : Fragment() {

    private var newMediaName: String? = null
    private lateinit var spMediaLocationsLog: SharedPreferences
    private var fragmentBinding: FragmentTodoContentsBinding? = null
    private val binding get() = fragmentBinding!!


    var pictureButtonId: Int? = null
    var todoPosition = -1
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun processActivityResult(contentResolver: ContentResolver, uri: Uri) {
        var mediaUri = uri

        val todoId = (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoId
        // Coordinates are null when the tracker is not running, so the stored entry then reads
        // "null;null".
        val latitude = if (TrackerService.isRunning()) TrackerService.instance!!.locationData.latitude else null
        val longitude = if (TrackerService.isRunning()) TrackerService.instance!!.locationData.longitude else null
        // Entry format: "<todoId>><pictureButtonId><<latitude>;<longitude>"
        spMediaLocationsLog.edit().also {
            // The log is keyed by the uri passed in. It is written before the lookup below may
            // swap mediaUri for an existing entry.
            it.putString(
                mediaUri.toString(),
                "$todoId>$pictureButtonId<$latitude;$longitude"
            )
        }.commit()

        // Only jpg, jpeg, png and mp4 (any case) resolve a collection. Any other extension skips
        // the lookup and the cleanup.
        val collectionUri = when (newMediaName.toString().substringAfterLast('.').lowercase()) {
            "jpg" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            "mp4" -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            "png" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            "jpeg" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> null
        }
        val projection = null
        val selection = "relative_path like ? and _display_name = ?"
        // Rows are the final name, a "temp-" copy and an "_original" copy. For "a123.jpg" these
        // are "a123.jpg", "temp-a123.jpg" and "a123_original.jpg".
        val selectionArgs = arrayOf(
            arrayOf("%${getString(R.string.app_name_en)}%", "$newMediaName"),
            arrayOf("%${getString(R.string.app_name_en)}%", "temp-$newMediaName"),
            arrayOf("%${getString(R.string.app_name_en)}%", "${newMediaName.toString().substringBeforeLast('.')}_original.${newMediaName.toString().substringAfterLast('.')}")
        )
        var isNewUri = false
        collectionUri?.let {
            // Only the first match is used; duplicates with the same name are ignored.
            contentResolver.query(collectionUri, projection, selection, selectionArgs[0], null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val id = cursor.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(collectionUri, id)
                    // An existing entry under the final name that differs from uri takes over as
                    // mediaUri. The metadata update below is then skipped.
                    isNewUri = contentUri != uri
                    mediaUri = if (isNewUri) contentUri else mediaUri
                }
            }
            // Remove leftover temporary and original copies of the media
            for (i in 1..2) {
                contentResolver.query(collectionUri, projection, selection, selectionArgs[i], null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                        val id = cursor.getLong(idColumn)
                        val deleteUri = ContentUris.withAppendedId(collectionUri, id)
                        contentResolver.delete(deleteUri, null, null)
                    }
                }
            }
        }

        if (!isNewUri) {
            // The name must end in digits before the extension, or this throws. They are read as
            // milliseconds, so "a1700000000000.jpg" gives a DATE_MODIFIED of 1700000000 seconds.
            val fileCreationTime = Regex("([0-9]+)\\.[0-9a-z]+\$", RegexOption.IGNORE_CASE).find(newMediaName!!)!!.groups[1]!!.value.toLong()
            val file = contentResolver.openAssetFileDescriptor(uri, "r")
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, newMediaName)
                put(MediaStore.Images.Media.SIZE, file?.length)
                put(MediaStore.Images.Media.DATE_MODIFIED, fileCreationTime / 1000)
            }
            contentResolver.update(mediaUri, values, null, null)
        }

        // processMedia calls moveToNext on this fresh cursor, which reads its first row.
        contentResolver.query(mediaUri, null, null, null, null)?.use { cursor ->
            processMedia(cursor, mediaUri)?.let { item ->
                displayAttachedTcMediaItem(item)
            }
        }
    }

    /**
     * Returns null for an empty cursor or any MIME type other than image/jpeg or video/mp4. That
     * includes png entries, which therefore are never displayed.
     */
    private fun processMedia(cursor: Cursor, mediaUri: Uri): AttachedTcMediaAdapter.AttachedTcMediaItem? {
        return if (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
            val mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
            val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
            val durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            val duration = if (cursor.isNull(durationColumn)) null else cursor.getLong(durationColumn)

            val type = when (mime) {
                "image/jpeg" -> 1
                "video/mp4" -> 2
                else -> null
            }
            type?.let { AttachedTcMediaAdapter.AttachedTcMediaItem(mediaUri, it, name!!, size, duration, pictureButtonId) }
        }
        else null
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    suspend fun makeResolverQuery(uri: Uri, ctr: ContentResolver, currentIteration: Int, allIterationsTotal: Int) {
        val cursor = ctr.query(uri, null, null, null, null)
        cursor?.use { c ->
            if (!c.moveToFirst()) return
            val mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
            if (mimeType != "image/jpeg" && mimeType != "video/mp4") return
            val success = Ref.BooleanRef()
            val exception = Ref.ObjectRef<Exception?>()
            // 1 is an image and 2 is a video, the same codes processMedia assigns.
            val copyUri = generateMediaUri(if (mimeType == "image/jpeg") 1 else 2)
            val copyingFileDialogBuilder = AlertDialog.Builder(requireContext())
            val copyingFileDialogLayoutInflater = requireActivity().layoutInflater
            val copyingFileDialogView: View = copyingFileDialogLayoutInflater.inflate(R.layout.dialog_copying_file, view as ViewGroup, false)
            copyingFileDialogView.findViewById<TextView>(R.id.tvCopyingFile).text = getString(R.string.tv_copying_file, currentIteration, allIterationsTotal)
            // Not cancelable, so the progress dialog closes only from the copy callback.
            val copyingFileDialog: AlertDialog = copyingFileDialogBuilder.setCancelable(false).setView(copyingFileDialogView).create()
            val copy_complete = Ref.BooleanRef()
            copyingFileDialog.show()
            lifecycleScope.launch {
                copyPickedFileTask(ctr, uri, copyUri, success, exception, copyingFileDialog, copy_complete, mimeType, copyingFileDialogLayoutInflater, currentIteration, allIterationsTotal, copyingFileDialogBuilder)
            }
            // Wait until the copy task reports completion
            while (!copy_complete.element) {
                delay(100)
            }
        }
    }
    private suspend fun copyPickedFileTask(
        ctr: ContentResolver,
        uri: Uri,
        copyUri: Uri,
        success: Ref.BooleanRef,
        exception: Ref.ObjectRef<Exception?>,
        alertDialog: AlertDialog,
        copyComplete: Ref.BooleanRef,
        mimeType: String?,
        layoutInflater: LayoutInflater,
        currentIteration: Int,
        allIterationsSum: Int,
        copyingFileDialogBuilder: AlertDialog.Builder
    ) {
        // The callback runs on the worker thread started by copyPickedFile.
        copyPickedFile(ctr, uri, copyUri) { result, ex ->
            success.element = result
            exception.element = ex
            alertDialog.dismiss()
            if (!success.element) {
                // The builder is reused and still non-cancelable, so the error dialog closes only
                // through its button.
                val copyingFileErrorDialogBuilder = copyingFileDialogBuilder
                val copyingFileErrorDialogView: View = layoutInflater.inflate(R.layout.dialog_copying_file_error, null, false)
                copyingFileErrorDialogView.findViewById<TextView>(R.id.tvCopyingFileError).text = getString(R.string.tv_copying_file_error, currentIteration, allIterationsSum)
                // lateinit lets the button listener refer to the dialog before it is created.
                lateinit var copyingFileErrorDialog: AlertDialog
                copyingFileErrorDialogView.findViewById<Button>(R.id.btnCancelCopyFile).setOnClickListener { copyingFileErrorDialog.dismiss() }
                copyingFileErrorDialog = copyingFileErrorDialogBuilder.setView(copyingFileErrorDialogView).create()
                copyingFileErrorDialog.show()
            }
            else {
                val newMediaYear = Date(Regex("([0-9]{4})[0-9]+\\.[0-9a-z]+\$", RegexOption.IGNORE_CASE).find(newMediaName!!)!!.groups[1]!!.value.toLong()
                ).let { date ->
                    val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
                    yearFormat.format(date).toInt()
                }
                mimeType?.let {
                    with(ctr) {
                        when (it) {
                            "image/jpeg" -> {
                                update(copyUri, ContentValues().apply { put(MediaStore.Images.Media.DATE_TAKEN, "$newMediaYear:01:01 00:00:00") }, null, null)
                            }
                            "video/mp4" -> {
                                query(
                                    copyUri,
                                    arrayOf(MediaStore.Video.Media.DATE_TAKEN),
                                    null,
                                    null,
                                    null
                                )!!.use { vdc ->
                                    while (vdc.moveToNext()) {
                                        // Only videos with a negative DATE_TAKEN get the
                                        // placeholder date.
                                        if (vdc.getLong(vdc.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)) < 0) {
                                            update(
                                                copyUri,
                                                ContentValues().apply { put(MediaStore.Video.Media.DATE_TAKEN, "$newMediaYear:01:01 00:00:00") },
                                                null,
                                                null
                                            )
                                        }
                                    }
                                }
                            }
                            else -> throw Exception("Unknown file type")
                        }
                    }
                }
                // The copy is registered, not the picked original.
                processActivityResult(ctr, copyUri)
            }
            // Set on both the failure and success paths, which ends the wait loop in
            // makeResolverQuery.
            copyComplete.element = true
        }
    }

    /**
     * Calls callback once: true on success, or false with the exception when anything fails.
     */
    private fun copyPickedFile(contentResolver: ContentResolver, originUri: Uri, destinationUri: Uri, callback: (Boolean, Exception?) -> Unit) {
        Thread {
            try {
                val input = contentResolver.openInputStream(originUri)
                val output = contentResolver.openOutputStream(destinationUri)
                // A null stream throws here and is reported through the failure path.
                input!!.copyTo(output!!)
                output.close()
                input.close()
                callback(true, null)
            } catch (ex: Exception) {
                callback(false, ex)
            }
        }.start()
    }

    private var todoItemType: Int
        get() = ((MainActivity.todosFragment.todoItems[todoPosition]) as TodosAdapter.TodoItem).itemType
        set(value) {
            ((MainActivity.todosFragment.todoItems[todoPosition]) as TodosAdapter.TodoItem).itemType = value
        }
}
