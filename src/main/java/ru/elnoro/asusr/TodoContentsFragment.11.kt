package ru.elnoro.asusr

import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.io.FilenameUtils
import org.json.JSONObject
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.adapters.TodosAdapter

class TodoContentsFragment: Fragment() {

    var mainMenu: Menu? = null
    var mmiStatusMenu: MenuItem? = null
    var efabStatusMenu: ExtendedFloatingActionButton? = null

    var todoPosition = -1
    private val attachedTcMediaItems = ArrayList<AttachedTcMediaAdapter.AttachedTcMediaItem>()

    lateinit var parentActivity: MainActivity

    lateinit var bAttachTcMedia: AppCompatButton

    private lateinit var bSubmitTodoContent: AppCompatButton

    private fun efabGoToMapClick() {
        val locationUrl = (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).locationUrl
        val url = when {
            locationUrl.startsWith("http://", true) -> locationUrl
            locationUrl.startsWith("https://") -> locationUrl
            else -> "http://$locationUrl"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private suspend fun setTodoStatus(
        fragment: TodoContentsFragment,
        cookieData: JSONObject,
        requestParams: JSONObject,
        responsePayload: JSONObject
    ) = coroutineScope {
        setTodoStatusTask(fragment, cookieData, requestParams, responsePayload)
    }

    private fun efabStatusMenuClick(sender: View) {
        if ((MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoButtons == null)
            return
        val menu = PopupMenu(requireContext(), sender)
        (MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoButtons!!.forEach { button ->
            val menuItem = menu.menu.add(button.buttonCaption)
            menuItem.setOnMenuItemClickListener {
                // All status controls are disabled before the request starts, so another button
                // cannot be applied while this one is in flight. onPrepareOptionsMenu then
                // refreshes the toolbar item state.
                efabStatusMenu?.isEnabled = false
                mmiStatusMenu?.isEnabled = false
                bAttachTcMedia.isEnabled = false
                mainMenu?.let { onPrepareOptionsMenu(it) }
                lifecycleScope.launch {
                    applyTodoButton(
                        this@TodoContentsFragment,
                        button,
                    )
                }
                true
            }
        }
        menu.show()
    }

    private fun etTodoMessageFocus() {
        val height = parentActivity.ablHeader.height
        // The header is collapsed only while it is taller than the action bar, meaning it is still
        // expanded.
        if (height > parentActivity.actionBarHeight) {
            parentActivity.ablHeader.setExpanded(false, true)
        }
    }

    private fun etTodoMessageTextChanged(text: String) {
        // Submit is enabled by non-blank text or by at least one attachment. Text of "   " with
        // nothing attached disables it.
        bSubmitTodoContent.isEnabled = when {
            text.trim() != "" -> true
            attachedTcMediaItems.isNotEmpty() -> true
            else -> false
        }
    }

    var newMediaName: String? = null

    /**
     * Inserts a MediaStore row and returns its content Uri, or null when the insert fails. uriType
     * 1 goes to Images, 2 to Video, and anything else to Downloads. When displayName is null, a
     * timestamped name is generated and kept in newMediaName. For uriType 0 that name is null, so
     * the method returns before inserting anything.
     */
    private fun generateMediaUri(uriType: Int, displayName: String? = null, extraPath: String? = null): Uri? {
        val millis = System.currentTimeMillis()
        val uri = when (uriType) {
            // "external_primary" is the MediaStore volume name for primary shared storage.
            1 -> MediaStore.Images.Media.getContentUri("external_primary")
            2 -> MediaStore.Video.Media.getContentUri("external_primary")
            else -> MediaStore.Downloads.getContentUri("external_primary")
        }
        if (displayName == null) {
            newMediaName = when (uriType) {
                1 -> "${millis}_original.jpg"
                2 -> "${millis}_original.mp4"
                else -> null
            } ?: return null
        }
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName ?: newMediaName)

        when (uriType) {
            1 -> {
                // The image MIME type follows the displayName extension, ignoring case. "scan.PNG"
                // gives "image/png", and every other name gives "image/jpeg".
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, displayName?.let { when(it.substringAfterLast('.', "").lowercase()) {
                    "png" -> "image/png"
                    else -> "image/jpeg"
                }
                } ?: "image/jpeg")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, extraPath?.let {
                    "Pictures/${getString(R.string.app_name_en)}/$extraPath"
                } ?: "Pictures/${getString(R.string.app_name_en)}/${(MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoId}")
            }
            2 -> {
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, extraPath?.let {
                    "Movies/${getString(R.string.app_name_en)}/$extraPath"
                } ?: "Movies/${getString(R.string.app_name_en)}/${(MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoId}")
            }
            else -> {
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "*/*")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, extraPath?.let {
                    "Download/${getString(R.string.app_name_en)}/$extraPath"
                } ?: "Download/${getString(R.string.app_name_en)}/${(MainActivity.todosFragment.todoItems[todoPosition] as TodosAdapter.TodoItem).todoId}")
            }
        }

        return parentActivity.applicationContext.contentResolver.insert(uri, contentValues)
    }

    // Copies sourceUri into targetUri on a worker thread, deletes the source and reports the outcome to callback
    private fun moveFile(
        fragment: TodoContentsFragment,
        sourceUri: Uri,
        targetUri: Uri,
        callback: (Boolean, Exception?) -> Unit,
    ) {
        // The copy runs off the main thread, and callback is invoked on this worker thread.
        // Callers must post any UI work themselves.
        Thread {
            try {
                val inputStream: InputStream = fragment.parentActivity.applicationContext.contentResolver.openInputStream(sourceUri)!!
                val outputStream: OutputStream = fragment.parentActivity.applicationContext.contentResolver.openOutputStream(targetUri)!!

                inputStream.copyTo(outputStream)

                // Both streams are closed before the source is deleted, so the target is fully
                // written first.
                outputStream.close()
                inputStream.close()

                // The source is deleted only after a complete copy. An exception in open, copy or
                // close reports false before this point, so the source stays in place.
                fragment.parentActivity.applicationContext.contentResolver.delete(sourceUri, null, null)

                callback(true, null)
            } catch (e: Exception) {
                callback(false, e)
            }
        }.start()
    }

    private suspend fun generateMediaUri(
        remoteMediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem,
        downloaderUri: Uri
    ) = coroutineScope {
        async { mediaUriTask(
            this@TodoContentsFragment,
            remoteMediaItem,
            downloaderUri
        ) }.await()
    }

    suspend fun getTodoContents(
        cookieData: JSONObject,
        requestParams: JSONObject,
        responsePayload: JSONObject
    ) = coroutineScope {
        async { todoContentsTask(
            this@TodoContentsFragment,
            cookieData,
            requestParams,
            responsePayload
        ) }.await()!!
    }

    /**
     * AndroidX requires the launcher to be registered before the fragment is created, which is why
     * it is a property initializer.
     */
    private val pickPictureResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { result: ActivityResult ->
        when(result.resultCode) {
            RESULT_OK -> {
                result.data?.data?.let {
                    val inputPath = File(FilenameUtils.getFullPathNoEndSeparator(it.path))
                    // The target collection comes from the picked file's extension. ".jpg" and
                    // ".png" go to Images, ".mp4" to Video, and any other extension to Downloads.
                    // extraPath is the parent folder name, so ".../DCIM/Camera/a.jpg" gives
                    // "Camera".
                    val uri = generateMediaUri(
                        if (it.path?.endsWith(".jpg", true) == true
                            || it.path?.endsWith(".png", true) == true) 1
                        else if (it.path?.endsWith(".mp4", true) == true) 2
                        else 0,
                        displayName = FilenameUtils.getName(it.path),
                        extraPath = inputPath.name,
                    )
                    moveFile(this, it, uri!!) { b, ex ->
                        mainActivityContext?.runOnUiThread {
                            if (b) {
                                attachedTcMediaItems.add(
                                    AttachedTcMediaAdapter.AttachedTcMediaItem(
                                        name = newMediaName!!,
                                        uri = uri.toString(),
                                    )
                                )
                                (todosFragment.rvTodoAttachedMedia.adapter as AttachedTcMediaAdapter).apply {
                                    setList(attachedTcMediaItems)
                                    notifyDataSetChanged()

                                }
                                todosFragment.rvTodoAttachedMedia.visibility = LinearLayout.VISIBLE
                                bSubmitTodoContent.isEnabled = true

                                parentActivity.snackbar = Snackbar
                                    .make(bSubmitTodoContent, newMediaName!!, Snackbar.LENGTH_LONG)
                                    .setAnchorView(bSubmitTodoContent)
                                    .setTextMaxLines(parentActivity.snackbarLines)
                                // The success style is applied to the theme before the snackbar is
                                // shown.
                                parentActivity.baseContext.theme.applyStyle(R.style.ASUSR_Snackbar_Success, true)
                                // The border drawable is set only when the snackbar view has no
                                // background.
                                parentActivity.snackbar.view.background ?: run { parentActivity.snackbar.view.setBackgroundResource(R.drawable.snackbar_border) }
                                parentActivity.snackbar.show()
                            } else {
                                bSubmitTodoContent.isEnabled = true
                                parentActivity.showErrorMessage(
                                    LogInActivity.ServerResponseHeader(
                                        HttpURLConnection.HTTP_BAD_REQUEST,
                                        message = ex
                                    ), bSubmitTodoContent)
                            }
                        }
                    }
                }
            }
        }
    }

    fun pickPicture(buttonType: String) {
        val contentUri: Uri? = when (buttonType) {
            "photo" -> MediaStore.Images.Media.getContentUri("external_primary")
            "video" -> MediaStore.Video.Media.getContentUri("external_primary")
            else -> null
        }
        // An unrecognised buttonType opens no picker.
        contentUri ?: return
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // The picker opens at the matching MediaStore collection.
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, contentUri)
            type = when (buttonType) {
                "photo" -> "image/jpeg"
                "video" -> "video/mp4"
                else -> null
            }
            type ?: return
            pickPictureResult.launch(this)
        }
    }

}
