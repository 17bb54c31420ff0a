package ru.elnoro.asusr

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt

class TodoContentsFragment : Fragment() {
    private lateinit var parentActivity: MainActivity

    private var todoPosition = -1

    fun compressPicture(
        contentResolver: ContentResolver,
        pictureUri: Uri,
        displayName: String,
        onStartCallback: (Unit) -> Unit,
        onFinishCallback: (errorMessage: String?, newPictureUri: Uri?) -> Unit
    ) {
        // When no path is found, only onFinishCallback is called; onStartCallback never runs for
        // that picture.
        val pictureFilePath = getFilePath(contentResolver, pictureUri)
        if (pictureFilePath == null) {
            onFinishCallback(getString(ru.elnoro.message.R.string.msg_unable_to_get_file_path), null)
            return
        }
        val pictureFile = File(pictureFilePath)
        onStartCallback(Unit)
        lifecycleScope.launch {
            val compressedPictureFile = Compressor.compress(parentActivity.applicationContext, pictureFile) {
                default()
            }
            val destPictureUri = generateMediaUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, displayName)!!
            var compressionFinished = false
            moveCompressedPicture(contentResolver, compressedPictureFile, destPictureUri) { _, _ ->
                compressionFinished = true
            }
            // Wait until the compressed picture has been moved into the media store
            while (!compressionFinished) {
                delay(100)
            }
            onFinishCallback(null, destPictureUri)
        }
    }

    private fun moveCompressedVideo(
        resolver: ContentResolver,
        sourceFilePath: String,
        destContentUri: Uri,
        onCompleteCallback: (success: Boolean, error: Exception?) -> Unit
    ) {
        // The copy runs on a plain background thread, so onCompleteCallback is invoked there and
        // not on the UI thread.
        Thread {
            try {
                val pictureFile = File(sourceFilePath)
                val sis = FileInputStream(pictureFile)
                val destPictureOutputStream = resolver.openOutputStream(destContentUri)!!
                sis.copyTo(destPictureOutputStream)
                destPictureOutputStream.close()
                sis.close()
                // The source file is deleted only after both streams are closed; if anything
                // throws first, the callback gets false with the exception and the source file
                // stays on disk.
                pictureFile.delete()
                onCompleteCallback(true, null)
            } catch (ex: Exception) {
                onCompleteCallback(false, ex)
            }
        }.start()
    }

    fun compressVideo(
        contentResolver: ContentResolver,
        videoUri: Uri,
        displayName: String,
        onStartCallback: (Unit) -> Unit,
        onProgressCallback: (percent: Int) -> Unit,
        onFinishCallback: (errorMessage: String?, newVideoUri: Uri?) -> Unit
    ) {
        VideoCompressor.start(
            context = requireContext(),
            uris = listOf(videoUri),
            isStreamable = true,
            storageConfiguration = StorageConfiguration(
                displayName,
                Environment.DIRECTORY_MOVIES + "/" + getString(R.string.app_name_en) + "/" + MainActivity.todosFragment.todoItems[todoPosition].todoId
            ),
            configureWith = Configuration(),
            listener = object : CompressionListener {
                override fun onProgress(index: Int, percent: Float) {
                    // Only progress is moved to the UI thread; onStart, onSuccess and onFailure
                    // call back on whatever thread the library uses.
                    parentActivity.runOnUiThread {
                        onProgressCallback(percent.roundToInt())
                    }
                }
                override fun onStart(index: Int) {
                    onStartCallback(Unit)
                }
                override fun onSuccess(index: Int, size: Long, path: String?) {
                    val mediaContentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val selection = "relative_path like ? and _display_name like ?"
                    val selectionArgs = arrayOf(
                        "%/" + getString(R.string.app_name_en) + "/" + MainActivity.todosFragment.todoItems[todoPosition].todoId + "%",
                        "%" + displayName + "%"
                    )
                    var newVideoUri: Uri? = null
                    val cursor = contentResolver.query(
                        mediaContentUri,
                        null,
                        selection,
                        selectionArgs,
                        null
                    )
                    cursor?.use {
                        if (!it.moveToNext()) {
                            // The compressed video is not in the media store yet; move it there
                            lifecycleScope.launch {
                                val destVideoUri = generateMediaUri(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, displayName)!!
                                // Set before the move starts so the completion callback reports
                                // this URI.
                                newVideoUri = destVideoUri
                                moveCompressedVideo(
                                    contentResolver,
                                    path!!,
                                    destVideoUri
                                ) { isSuccess: Boolean, error: Exception? ->
                                    if (isSuccess) {
                                        onFinishCallback(null, newVideoUri)
                                    }
                                    else {
                                        val errorMessage = if (error == null) getString(
                                            ru.elnoro.message.R.string.msg_unable_to_get_file_path
                                        ) else error.localizedMessage
                                        onFinishCallback(
                                            errorMessage,
                                            null
                                        )
                                    }
                                }
                            }
                        }
                        else {
                            // The Images _ID constant names the same "_id" column the video table
                            // uses.
                            val currentRowIdColumnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                            val rowId = it.getLong(currentRowIdColumnIndex)
                            newVideoUri = ContentUris.withAppendedId(
                                mediaContentUri,
                                rowId
                            )
                            onFinishCallback(null, newVideoUri)
                        }
                    }
                }
                override fun onFailure(index: Int, failureMessage: String) {
                    // A video that needs no further compression is kept as it is
                    if (failureMessage.startsWith("The provided bitrate is smaller than what is needed", true)) onFinishCallback(null, videoUri)
                    else onFinishCallback(failureMessage, null)
                }
                // A cancelled compression never calls onFinishCallback.
                override fun onCancelled(index: Int) {
                }
            }
        )
    }

    private fun processResult(cursor: Cursor, uri: Uri, resolver: ContentResolver) {
        // Reads from the cursor's current position to the end, so a cursor that has already been
        // moved skips its earlier rows.
        while (cursor.moveToNext()) {
            val sizeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val originalSize = cursor.getLong(sizeColumnIndex)
            // Rows with size 0 or below count as empty and are deleted; every other row is kept.
            if (originalSize <= 0L) {
                val idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val rowId = cursor.getLong(idColumnIndex)
                val docUri = ContentUris.withAppendedId(uri, rowId)
                resolver.delete(docUri, null, null)
            }
        }
    }

    // Removes empty image and video entries from the current todo's media folder
    fun deleteTrash() {
        val contentResolver = parentActivity.applicationContext.contentResolver
        // _ID and SIZE are column names shared by the image and video tables, so this projection
        // serves both queries.
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE)
        val selection = "relative_path like '%/${getString(R.string.app_name_en)}/${MainActivity.todosFragment.todoItems[todoPosition].todoId}%'"
        var uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        var cursor = contentResolver.query(
            uri,
            projection,
            selection,
            null,
            null
        )
        cursor?.use { processResult(it, uri, contentResolver) }
        uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        cursor = contentResolver.query(
            uri,
            projection,
            selection,
            null,
            null
        )
        cursor?.use { processResult(it, uri, contentResolver) }
    }
}
