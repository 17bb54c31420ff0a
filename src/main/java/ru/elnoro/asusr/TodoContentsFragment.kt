package ru.elnoro.asusr

import android.app.Activity
import android.content.SharedPreferences
import android.net.Uri
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlinx.coroutines.launch
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.asusr.databinding.FragmentTodoContentsBinding
import ru.elnoro.permissions.Permissions
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.os.Build
import android.view.LayoutInflater
import android.widget.Button
import androidx.annotation.RequiresApi
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import ru.elnoro.adapters.TodosAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import ru.elnoro.adapters.AttachedTcMediaAdapter.AttachedTcMediaItem
import ru.elnoro.adapters.TodoContentsAdapter.TodoContentItem
import ru.elnoro.message.CustomMessage
import ru.elnoro.message.PermissionsNeededMessage
import androidx.core.view.get
import kotlin.math.ceil
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.widget.FrameLayout
import com.google.android.material.appbar.AppBarLayout
import org.json.JSONObject
import android.content.Intent
import android.view.MenuInflater
import androidx.core.content.ContextCompat
import kotlin.math.abs
import androidx.appcompat.widget.PopupMenu
import java.io.File
import java.io.FileInputStream
import ru.elnoro.adapters.RemoteTcMediaAdapter
import android.os.Environment
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import kotlin.math.roundToInt
import org.json.JSONArray
import ru.elnoro.adapters.RemoteTcMediaAdapter.RemoteTcMediaItem
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.app.Activity.RESULT_OK
import androidx.activity.result.ActivityResult
import com.google.android.material.snackbar.Snackbar
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.ArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The class relies on MediaStore.VOLUME_EXTERNAL_PRIMARY and the RELATIVE_PATH column, which exist
 * only from API level 29, and the annotation states that level for every member.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class TodoContentsFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter forces it non-null, so
     * binding is only valid between those two calls.
     */
    private var fragmentBinding: FragmentTodoContentsBinding? = null
    /**
     * Filled once in onViewCreated; when false, onViewCreated shows a notice and returns early,
     * and setControlsState never enables the attach button.
     */
    private var cameraAvailable: Boolean = false
    private var packageBaseName: String? = null
    /**
     * Cached media-storage grant, refreshed in onViewCreated and pmiPickPictureClick;
     * setControlsState combines it with cameraAvailable to enable attaching.
     */
    private var mediaStorageGranted = false
    private lateinit var spMediaLocationsLog: SharedPreferences

    /**
     * MediaStore row the camera writes into, created by takePicture before launch; while it is
     * non-null, onResume returns right after wiring views, so the thread is not reloaded under a
     * pending capture.
     */
    var newMediaUri: Uri? = null
    /**
     * Name generated with the new row, in the form <millis>_original.<ext>; the capture handler
     * rewrites it without the _original suffix before compressing.
     */
    var newMediaName: String? = null
    /**
     * Permission codes from the last Permissions.request call, passed back to onRequestResult so
     * each grant flag can be matched to its request.
     */
    private var requestedPermissions: Array<Int>? = null

    /**
     * Server id of the picture button behind the current capture or pick; it is copied into each
     * attachment item and into the location log entry.
     */
    var pictureButtonId: Int? = null
    /**
     * Type of the current pick, "photo" or "video"; the pick result is ignored while it or
     * pictureButtonId is null.
     */
    var pictureButtonType: String? = null

    private lateinit var bSubmitTodoContent : AppCompatButton
    private lateinit var etTodoMessage : EditText
    lateinit var bAttachTcMedia: AppCompatButton
    private lateinit var clTcfTodoFooter: ConstraintLayout
    var efabGoToMap: ExtendedFloatingActionButton? = null
    var efabStatusMenu: ExtendedFloatingActionButton? = null
    /**
     * Header height after expandHeader; ablHeaderOffsetChanged subtracts the action bar height
     * from it to get the range over which controls fade.
     */
    private var expandedHeaderHeight = 0
    private lateinit var llHeader: LinearLayout
    /**
     * Menu from onCreateOptionsMenu, kept so efabStatusMenuClick can rerun onPrepareOptionsMenu
     * and swap the status icon at once.
     */
    var mainMenu: Menu? = null
    /**
     * Status item of the options menu; its enabled state mirrors efabStatusMenu and chooses the
     * enabled or disabled icon.
     */
    var mmiStatusMenu: MenuItem? = null
    var todoContentsAdapter: TodoContentsAdapter? = null
    private lateinit var tvTodoAddedAt: TextView

    /**
     * Host activity, assigned in onViewCreated; the result handlers and resume logic read it, so
     * they assume onViewCreated has already run.
     */
    lateinit var parentActivity: MainActivity

    /**
     * Draft attachments shown in the footer list; the adapter is built on this same list, so each
     * add or remove here is paired with the matching notify call.
     */
    private val attachedTcMediaItems = ArrayList<AttachedTcMediaAdapter.AttachedTcMediaItem>()
    private var attachedTcMediaAdapter : AttachedTcMediaAdapter? = null
    private lateinit var rvAttachedTcMedia: RecyclerView

    val todoContentItems = ArrayList<TodoContentsAdapter.TodoContentItem>()
    var todoPosition = -1

    /**
     * The granted flags are turned into a BooleanArray in the result map's iteration order and
     * passed with requestedPermissions and both callbacks to Permissions.onRequestResult.
     */
    private val permissionsRequestResult =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grantResults ->
            Permissions(requireContext()).onRequestResult(
                requestedPermissions, grantResults.values.toBooleanArray(),
                PermissionsGrantedCallback(this), PermissionsDeniedCallback(this))
        }

    /**
     * Document picker result: a cancelled pick clears the button id and type so a later result is
     * ignored; a successful one runs PickPictureResultCoroutine with the result in lifecycleScope.
     */
    private val pickPictureResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (pictureButtonId == null || pictureButtonType == null) return@registerForActivityResult

            if (result.resultCode != Activity.RESULT_OK) {
                pictureButtonId = null
                pictureButtonType = null
            } else {
                lifecycleScope.launch {
                    PickPictureResultCoroutine(this@TodoContentsFragment, result)() }
            }
        }

    /**
     * Camera result for newMediaUri; the MIME type of the written row selects the picture path or
     * the video path, and any other type leaves the state as it is.
     */
    private val takePictureResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (newMediaUri == null || pictureButtonId == null) return@registerForActivityResult

            val contentResolver = parentActivity.applicationContext.contentResolver

            if (result.resultCode != Activity.RESULT_OK) {
                // generateMediaUri inserted the row before the camera started, so a cancelled
                // capture deletes it here instead of leaving an empty entry behind.
                contentResolver.delete(newMediaUri!!, null, null)
                newMediaUri = null
                newMediaName = null
                pictureButtonId = null
                return@registerForActivityResult
            }

            contentResolver.query(newMediaUri!!, null,
                null, null, null)?.use {
                // An empty cursor returns without compressing and without clearing the capture
                // state.
                if (!it.moveToFirst()) return@registerForActivityResult

                val mimeType = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))

                // The captured file is named "<base>_original.<ext>", the compressed copy gets "<base>.<ext>"
                if (mimeType == "image/jpeg") {
                    // Example: "12345_original.jpg" gives base "12345", so the compressed copy is
                    // named "12345.jpg"; the match and group are forced non-null, so a name
                    // without the _original suffix throws.
                    val pictureFileNameBase = Regex("(.*)_original\\.jpg$",
                        RegexOption.IGNORE_CASE).find(newMediaName!!)!!
                        .groups[1]!!.value

                    newMediaName = "$pictureFileNameBase.jpg"

                    // The fragment root is passed only to supply layout parameters; attachToRoot
                    // is false, so the view is added to the dialog and not to the fragment.
                    val dialogCompressingPicture =
                        requireActivity().layoutInflater.inflate(R.layout.dialog_compressing_picture,
                            view as ViewGroup, false)

                    // Both format arguments are 1 because a capture always produces exactly one
                    // file.
                    dialogCompressingPicture.findViewById<TextView>(R.id.tvCompressingPicture).text =
                        getString(R.string.tv_compressing_picture, 1, 1)

                    val pictureCompressorDialog = AlertDialog.Builder(requireContext()).setCancelable(false)
                        .setView(dialogCompressingPicture).create()

                    // compressPicture calls the first callback just before compressing and the
                    // second with an error message or the URI of the compressed copy.
                    compressPicture(contentResolver, newMediaUri!!, newMediaName!!,
                        TakePictureCompressingPictureShown(pictureCompressorDialog),
                        TakePictureCompressionFinished(pictureCompressorDialog, this@TodoContentsFragment, contentResolver))
                } else if (mimeType == "video/mp4") {
                    // Example: "12345_original.mp4" gives base "12345" and the name "12345.mp4";
                    // the same forced match throws when the suffix is missing.
                    val videoFileNameBase = Regex("(.*)_original\\.mp4$",
                        RegexOption.IGNORE_CASE).find(newMediaName!!)!!
                        .groups[1]!!.value

                    newMediaName = "$videoFileNameBase.mp4"

                    val dialogCompressingVideo =
                        requireActivity().layoutInflater.inflate(R.layout.dialog_compressing_video,
                            view as ViewGroup, false)

                    dialogCompressingVideo.findViewById<TextView>(R.id.tvCompressingVideo).text =
                        getString(R.string.tv_compressing_video, 1, 1)

                    val videoCompressorDialog = AlertDialog.Builder(requireContext()).setCancelable(false)
                        .setView(dialogCompressingVideo).create()

                    // The second callback moves the progress bar; the last one attaches the result.
                    compressVideo(contentResolver, newMediaUri!!, newMediaName!!,
                        TakePictureVideoDialogShown(videoCompressorDialog),
                        TakePictureVideoProgress(videoCompressorDialog),
                        TakePictureVideoFinished(videoCompressorDialog, this@TodoContentsFragment, contentResolver))
                }
            }
        }

    /**
     * The result code is ignored; every attachment is rechecked from the last index down, so a
     * removal never shifts an index still to be visited.
     */
    private val viewAttachedMediaResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            // Drop attached media that no longer exist after the viewer was closed
            for (i in attachedTcMediaItems.size - 1 downTo 0) {
                if (!MainActivity.mediaExists(requireContext(), attachedTcMediaItems[i].uri)) {
                    // The log entry goes with the item, so restoreAttachedTcMediaItems does not
                    // bring the missing file back.
                    spMediaLocationsLog.edit {
                        remove(attachedTcMediaItems[i].uri.toString())
                    }
                    attachedTcMediaItems.removeAt(i)
                    attachedTcMediaAdapter?.notifyItemRemoved(i)

                    if (attachedTcMediaItems.isNotEmpty())
                        rvAttachedTcMedia.scrollToPosition(attachedTcMediaItems.size - 1)
                }
            }

            // Re-evaluates the submit button, which stays enabled only with non-blank text or at
            // least one attachment.
            etTodoMessageTextChanged(etTodoMessage.text.toString())

            if (attachedTcMediaItems.isEmpty())
                if (rvAttachedTcMedia.visibility == View.VISIBLE)
                    rvAttachedTcMedia.visibility = View.GONE
        }

    /**
     * Positions of the remote item being viewed, -1 when none; remoteTcMediaItemClick sets both
     * just before launching the viewer.
     */
    private var currentRmItemPosition = -1
    private var currentTcItemPosition = -1
    /**
     * The result code is ignored; when the viewed file no longer exists its uri is set to null so
     * the adapter redraws it as absent, and both positions go back to -1.
     */
    private val viewRemoteMediaResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            val rmi = if ((currentRmItemPosition < 0) || (currentTcItemPosition < 0)) null else
                todoContentItems[currentTcItemPosition].remoteTcMediaItems!![currentRmItemPosition]

            if (rmi == null) return@registerForActivityResult

            if (!MainActivity.mediaExists(requireContext(), rmi.uri!!)) {
                todoContentItems[currentTcItemPosition].remoteTcMediaItems!![currentRmItemPosition].uri = null
                todoContentItems[currentTcItemPosition].remoteTcMediaAdapter?.notifyItemChanged(currentRmItemPosition)
            }

            currentRmItemPosition = -1
            currentTcItemPosition = -1
        }

    /**
     * Forces fragmentBinding non-null, so reading it before onCreateView or after onDestroyView
     * throws.
     */
    internal val binding get() = fragmentBinding!!

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun processActivityResult(contentResolver: ContentResolver, uri: Uri) {
        var mediaUri = uri

        val todoId = MainActivity.todosFragment.todoItems[todoPosition].todoId
        // Coordinates come from TrackerService only while it runs; otherwise both are null and
        // appear in the entry as the text "null".
        val latitude = if (TrackerService.isRunning()) TrackerService.instance!!.locationData.latitude else null
        val longitude = if (TrackerService.isRunning()) TrackerService.instance!!.locationData.longitude else null
        // Entry format: "<todoId>><pictureButtonId><<latitude>;<longitude>"
        spMediaLocationsLog.edit().also {
            it.putString(
                mediaUri.toString(),
                "$todoId>$pictureButtonId<$latitude;$longitude"
            )
        }.commit()

        // The extension picks the collection: jpg, jpeg and png go to Images and mp4 to Video; any
        // other extension leaves collectionUri null and skips every query in the let block.
        val collectionUri = when (newMediaName.toString().substringAfterLast('.').lowercase()) {
            "jpg" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            "mp4" -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            "png" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            "jpeg" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> null
        }
        val projection = null
        val selection = "relative_path like ? and _display_name = ?"
        // Three name patterns under any relative path containing the app name: the final name, a
        // temp- prefixed name and the _original name; for "12345.jpg" these are "12345.jpg",
        // "temp-12345.jpg" and "12345_original.jpg".
        val selectionArgs = arrayOf(
            arrayOf("%${getString(R.string.app_name_en)}%", "$newMediaName"),
            arrayOf("%${getString(R.string.app_name_en)}%", "temp-$newMediaName"),
            arrayOf("%${getString(R.string.app_name_en)}%", "${newMediaName.toString().substringBeforeLast('.')}_original.${newMediaName.toString().substringAfterLast('.')}")
        )
        var isNewUri = false
        collectionUri?.let {
            contentResolver.query(collectionUri, projection, selection, selectionArgs[0], null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val id = cursor.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(collectionUri, id)
                    // When the row found under the final name differs from the input uri, that row
                    // becomes mediaUri and the metadata update below is skipped.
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

        // The input uri is kept, so its display name, size from an asset descriptor and
        // DATE_MODIFIED in seconds are written; "12345.jpg" gives 12345 ms, stored as 12 after
        // integer division.
        if (!isNewUri) {
            val fileCreationTime = Regex("([0-9]+)\\.[0-9a-z]+\$", RegexOption.IGNORE_CASE).find(newMediaName!!)!!.groups[1]!!.value.toLong()
            val file = contentResolver.openAssetFileDescriptor(uri, "r")
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, newMediaName)
                put(MediaStore.Images.Media.SIZE, file?.length)
                put(MediaStore.Images.Media.DATE_MODIFIED, fileCreationTime / 1000)
            }
            contentResolver.update(mediaUri, values, null, null)
        }

        // The final query reads the chosen row back; processMedia returns null for types other
        // than JPEG and MP4, and then nothing is shown.
        contentResolver.query(mediaUri, null, null, null, null)?.use { cursor ->
            processMedia(cursor, mediaUri)?.let { item ->
                displayAttachedTcMediaItem(item)
            }
        }
    }

    /**
     * Turns the next cursor row into an attachment item; moveToNext on a fresh cursor lands on the
     * first row, and an empty cursor or a type other than image/jpeg or video/mp4 gives null.
     */
    private fun processMedia(cursor: Cursor, mediaUri: Uri): AttachedTcMediaAdapter.AttachedTcMediaItem? {
        return if (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
            val mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
            val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
            val durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            // DURATION is looked up with getColumnIndex, and a null value in it becomes a null
            // duration, which picture rows use.
            val duration = if (cursor.isNull(durationColumn)) null else cursor.getLong(durationColumn)

            val type = when (mime) {
                "image/jpeg" -> AttachedTcMediaAdapter.UT_PICTURE
                "video/mp4" -> AttachedTcMediaAdapter.UT_VIDEO
                else -> null
            }
            // The display name is forced non-null, so a row without a name throws here.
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
            // generateMediaUri without a display name also assigns newMediaName, so this call
            // replaces any name held from an earlier capture.
            val copyUri = generateMediaUri(if (mimeType == "image/jpeg") AttachedTcMediaAdapter.UT_PICTURE else AttachedTcMediaAdapter.UT_VIDEO)!!
            val copyingFileDialogBuilder = AlertDialog.Builder(requireContext())
            val copyingFileDialogLayoutInflater = requireActivity().layoutInflater
            val copyingFileDialogView: View = copyingFileDialogLayoutInflater.inflate(R.layout.dialog_copying_file, view as ViewGroup, false)
            copyingFileDialogView.findViewById<TextView>(R.id.tvCopyingFile).text = getString(R.string.tv_copying_file, currentIteration, allIterationsTotal)
            val copyingFileDialog: AlertDialog = copyingFileDialogBuilder.setCancelable(false).setView(copyingFileDialogView).create()
            val copy_complete = Ref.BooleanRef()
            copyingFileDialog.show()
            // ProcessPickedFile gets the shared Ref holders, the dialog and the counters; the loop
            // below checks copy_complete every 100 ms, so it returns only once the task sets it.
            lifecycleScope.launch {
                ProcessPickedFile(ctr, uri, copyUri, success, exception, copyingFileDialog, this@TodoContentsFragment, copy_complete, mimeType, copyingFileDialogLayoutInflater, currentIteration, allIterationsTotal, copyingFileDialogBuilder)
            }
            // Wait until the copy task reports completion
            while (!copy_complete.element) {
                delay(100)
            }
        }
    }

    /**
     * Copies the origin into the destination on a new thread and calls callback on that thread, so
     * the callback must not touch views directly; any exception, including a null stream from
     * either open call, is passed as (false, ex).
     */
    internal fun copyPickedFile(contentResolver: ContentResolver, originUri: Uri, destinationUri: Uri, callback: (Boolean, Exception?) -> Unit) {
        Thread {
            try {
                val input = contentResolver.openInputStream(originUri)
                val output = contentResolver.openOutputStream(destinationUri)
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
        get() = MainActivity.todosFragment.todoItems[todoPosition].itemType
        set(value) {
            MainActivity.todosFragment.todoItems[todoPosition].itemType = value
        }

    /**
     * Same row-to-item mapping as the two-argument overload, except the picture button id is read
     * from ctx instead of this fragment.
     */
    private fun processMedia(
        ctx: TodoContentsFragment,
        cursor: Cursor,
        mediaUri: Uri
    ): AttachedTcMediaItem? {
        var mediaItem: AttachedTcMediaItem? = null

        if (cursor.moveToNext()) {
            val displayName = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            )
            val mimeType = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            )
            val size = cursor.getLong(
                cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            )
            val columnDuration = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            val duration =
                if (cursor.isNull(columnDuration)) {
                    null
                } else {
                    cursor.getLong(columnDuration)
                }
            // 1 = image, 2 = video
            val currItemType =
                when (mimeType) {
                    "image/jpeg" -> AttachedTcMediaAdapter.UT_PICTURE
                    "video/mp4" -> AttachedTcMediaAdapter.UT_VIDEO
                    else -> null
                }

            if (currItemType != null) {

                mediaItem =
                    AttachedTcMediaItem(
                        mediaUri,
                        currItemType,
                        displayName,
                        size,
                        duration,
                        ctx.pictureButtonId
                    )
            }
        }

        return mediaItem
    }

    /**
     * Finalises ctx.newMediaUri in place: logs its location entry, sets name, size and
     * modification time, shows it as an attachment, then clears newMediaName, newMediaUri and
     * pictureButtonId.
     */
    internal fun processTakePictureResult(ctx: TodoContentsFragment, resolver: ContentResolver) {
        val latitude: Double? =
            if (TrackerService.isRunning()) {
                TrackerService.instance!!.locationData.latitude
            } else {
                null
            }
        val longitude: Double? =
            if (TrackerService.isRunning()) {
                TrackerService.instance!!.locationData.longitude
            } else {
                null
            }
        val todoId =
            MainActivity.todosFragment.todoItems[ctx.todoPosition].todoId
        // Entry format matches processActivityResult, so restoreAttachedTcMediaItems parses both
        // the same way.
        val editor = ctx.spMediaLocationsLog.edit()

        editor.putString(
            ctx.newMediaUri.toString(),
            "$todoId>${ctx.pictureButtonId}<$latitude;$longitude"
        )
        // commit writes synchronously, before the MediaStore update runs.
        editor.commit()

        // The file name ends with a millisecond timestamp before the extension
        val regularExpression = Regex("([0-9]+)\\.[0-9a-z]+$", RegexOption.IGNORE_CASE)
        val result: MatchResult = regularExpression.find(ctx.newMediaName!!)!!
        // Example: "12345.jpg" gives the timestamp 12345, written to DATE_MODIFIED as 12 seconds
        // after integer division.
        val timestamp = result.groups[1]!!.value.toLong()
        val descriptor = resolver.openAssetFileDescriptor(ctx.newMediaUri!!, "r")
        val values =
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, ctx.newMediaName)
                put(MediaStore.MediaColumns.SIZE, descriptor?.length)
                put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp / 1000)
            }
        resolver.update(ctx.newMediaUri!!, values, null, null)
        resolver.query(ctx.newMediaUri!!, null, null, null, null)?.use { cursor ->
            val mediaItem = processMedia(ctx, cursor, ctx.newMediaUri!!)

            if (mediaItem != null) {
                ctx.displayAttachedTcMediaItem(mediaItem)
            }
        }. apply {
            // The apply block runs whether or not the query returned a cursor, so the capture
            // state is always cleared.
            ctx.newMediaName = null
            ctx.newMediaUri = null
            ctx.pictureButtonId = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is stored before binding.root is read, because the binding getter throws
        // while fragmentBinding is null.
        fragmentBinding = FragmentTodoContentsBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws when arguments are null; a Bundle without the key yields 0 rather than failing.
        todoPosition = arguments?.getInt("todoPosition")!!
        parentActivity = requireActivity() as MainActivity
        cameraAvailable = parentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        // The header starts at action bar height until expandHeader returns the measured expanded
        // height.
        expandedHeaderHeight = parentActivity.actionBarHeight
        // Keeps the last package segment, e.g. "ru.elnoro.asusr" gives "asusr".
        packageBaseName = parentActivity.applicationContext.packageName
            .substring(
                parentActivity.applicationContext.packageName.lastIndexOf('.') + 1
            )
        spMediaLocationsLog = parentActivity.getSharedPreferences(
            getString(R.string.fk_media_locations_log),
            Context.MODE_PRIVATE
        )
        todoContentsAdapter = TodoContentsAdapter(todoContentItems)
        binding.rvTodoContents.adapter = todoContentsAdapter
        binding.rvTodoContents.layoutManager = LinearLayoutManager(requireContext())

        // With no camera the fragment only warns and returns, skipping the permission check and
        // deleteTrash.
        if (!cameraAvailable) {
            CustomMessage(
                requireContext(),
                android.R.drawable.ic_dialog_alert,
                getString(ru.elnoro.message.R.string.mt_critical_notice),
                getString(ru.elnoro.message.R.string.msg_camera_not_found)
            ).show()
            return
        }
        // isGranted returns one flag per requested type, so index 0 is the media-storage flag.
        mediaStorageGranted = Permissions(
            requireContext(),
            arrayOf(Permissions.PT_MEDIA_STORAGE)
        ).isGranted()!![0]

        // When storage access is missing the user is asked first; deleteTrash runs only when
        // access was already granted.
        if (!mediaStorageGranted) {
            PermissionsNeededMessage(
                requireContext(),
                arrayOf(Permissions.PT_MEDIA_STORAGE)
            ) { dialog, _ ->
                dialog.cancel()
                requestedPermissions =
                    Permissions(
                        requireContext(),
                        arrayOf(Permissions.PT_MEDIA_STORAGE)
                    ).request(permissionsRequestResult)
            }.show()
        } else {
            deleteTrash()
        }
    }

    // Grows the header step by step while fading its controls in; returns the final header height.
    private suspend fun expandHeader() : Int {
        // Vertical padding of the header itself and top padding of each of its three children;
        // added to the children's heights, they give the height the content needs.
        val expandedHeaderMargin = intArrayOf(
            llHeader.paddingTop + llHeader.paddingBottom,
            llHeader[0].paddingTop,
            llHeader[1].paddingTop,
            llHeader[2].paddingTop,
        )

        val layoutParams = parentActivity.ablHeader.layoutParams
        // One step is applied before the loop, and delay(10) gives the layout pass a chance to
        // place the children before their positions are read.
        layoutParams.height += parentActivity.actionBarHeight
        parentActivity.ablHeader.layoutParams = layoutParams
        delay(10)

        while (true) {
            // The first child's top moves down as the bar grows; with an action bar of 150 and a
            // top of 120 the ratio is 0.8, the alpha for every faded control.
            val reverseAnimatedRatio = llHeader[0].top.toFloat() / parentActivity.actionBarHeight

            efabStatusMenu?.alpha = reverseAnimatedRatio
            efabGoToMap?.alpha = reverseAnimatedRatio

            (llHeader[0] as TextView).alpha = reverseAnimatedRatio
            (llHeader[1] as TextView).alpha = reverseAnimatedRatio

            tvTodoAddedAt.alpha = reverseAnimatedRatio

            val headerElemsHeight = llHeader[0].height + llHeader[1].height + llHeader[2].height
            val headerElemsMarginsHeight = expandedHeaderMargin.sum()
            val ll = headerElemsHeight + headerElemsMarginsHeight
            // Once the content fits, a last step of ceil(actionBarHeight × (1 − ratio)) is added;
            // for 150 and 0.8 that is 30 pixels.
            if(ll < parentActivity.ablHeader.height) {
                val layoutParams = parentActivity.ablHeader.layoutParams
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
        // After the loop every faded control is set fully opaque, whatever the last ratio was.
        efabStatusMenu?.alpha = 1.0f
        efabGoToMap?.alpha = 1.0f

        (llHeader[0] as TextView).alpha = 1.0f
        (llHeader[1] as TextView).alpha = 1.0f

        tvTodoAddedAt.alpha = 1.0f
        return parentActivity.ablHeader.height
    }

    private fun setControlsState(): String {
        if (todoItemType == TodosAdapter.IT_COMPLETED) {
            efabStatusMenu?.isEnabled = false
            bAttachTcMedia.isEnabled = false
            etTodoMessage.isEnabled = false
            return getString(R.string.tfh_todo_already_completed)
        }
        else if (!TrackerService.isRunning()) {
            efabStatusMenu?.isEnabled = false
            return getString(R.string.tfh_start_work_first)
        }

        if (TrackerService.isRunning() &&
            MainActivity.todosFragment.todoItems.any { item ->
            item.itemType == TodosAdapter.IT_ACCEPTED &&
            item.todoId != MainActivity.todosFragment.todoItems[todoPosition].todoId
        }) {
            efabStatusMenu?.isEnabled = false
            return getString(R.string.tfh_accepted_todo_already_exists)
        }

        return if (TrackerService.isRunning() && todoItemType == TodosAdapter.IT_NORMAL) {
            efabStatusMenu?.isEnabled = true
            getString(R.string.tfh_accept_todo_first)
        } else {
            efabStatusMenu?.isEnabled = true

            // Only this last branch enables attaching, and only when both a camera and storage
            // access are available.
            bAttachTcMedia.isEnabled = cameraAvailable && mediaStorageGranted
            etTodoMessage.isEnabled = true
            getString(R.string.tfh_todo_message_placeholder)
        }
    }

    /**
     * The header and footer views belong to MainActivity, so they are looked up again on each
     * resume; onDestroyView later hides them and clears the button references.
     */
    override fun onResume() {
        super.onResume()

        // Setup state
        llHeader = parentActivity.ctlHeader.findViewById(R.id.llHeader)
        tvTodoAddedAt = (llHeader[2] as FrameLayout).findViewById(R.id.tvTodoAddedAt)

        efabGoToMap = parentActivity.findViewById(R.id.efabGoToMap)
        efabGoToMap?.setOnClickListener { efabGoToMapClick() }
        efabStatusMenu = parentActivity.findViewById(R.id.efabStatusMenu)
        efabStatusMenu?.setOnClickListener { efabStatusMenuClick(efabStatusMenu!!) }

        clTcfTodoFooter = parentActivity.findViewById(R.id.clTcfTodoFooter)
        rvAttachedTcMedia = clTcfTodoFooter.findViewById(R.id.rvAttachedTcMedia)
        bAttachTcMedia = clTcfTodoFooter.findViewById(R.id.bAttachTcMedia)
        bAttachTcMedia.setOnClickListener { bAttachTcMediaClick(it) }
        etTodoMessage = clTcfTodoFooter.findViewById(R.id.etTodoMessage)
        etTodoMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { etTodoMessageTextChanged(s.toString()) }
        })
        etTodoMessage.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                etTodoMessageFocus()
            }
        }

        bSubmitTodoContent = clTcfTodoFooter.findViewById(R.id.bSubmitTodoContent)
        bSubmitTodoContent.setOnClickListener { bSubmitTodoContentClick() }

        // A pending capture returns here, keeping the thread and TrackerService cache untouched
        // until the camera result arrives.
        if (newMediaUri != null) {
            return
        }

        // Any thread cached by onPause is dropped, since the list is reloaded from the server
        // below.
        if (TrackerService.todoContentItems.isNotEmpty()) {
            TrackerService.todoContentItems.clear()
            TrackerService.todoPosition = -1
        }

        // The header is set up only when the thread is still empty; controls start transparent and
        // expandHeader fades them in.
        if (todoContentsAdapter!!.itemCount == 0) {
            parentActivity.ctlHeader.isTitleEnabled = true
            parentActivity.ctlHeader.title = " "

            // Style state
            efabStatusMenu?.alpha = 0f
            efabGoToMap?.alpha = 0f

            (llHeader[0] as TextView).alpha = 0f
            (llHeader[0] as TextView).text = MainActivity.todosFragment.todoItems[todoPosition].title
            (llHeader[1] as TextView).alpha = 0f
            (llHeader[1] as TextView).text = Html.fromHtml(
                MainActivity.todosFragment.todoItems[todoPosition].descriptionFull,
                Html.FROM_HTML_MODE_COMPACT
            )

            tvTodoAddedAt.alpha = 0f
            tvTodoAddedAt.text = MainActivity.todosFragment.todoItems[todoPosition].addedAt

            efabStatusMenu?.visibility = View.VISIBLE
            efabGoToMap?.visibility = View.VISIBLE
            llHeader.visibility = View.VISIBLE
            clTcfTodoFooter.visibility = View.VISIBLE
            // setControlsState sets the enabled states and returns the hint in one call.
            etTodoMessage.hint = setControlsState()

            // The offset listener is added only after expandHeader returns, so
            // expandedHeaderHeight is final before ablHeaderOffsetChanged first divides by it.
            lifecycleScope.launch {
                expandedHeaderHeight = expandHeader()
                parentActivity.ablHeader.addOnOffsetChangedListener(
                    AppBarLayout.OnOffsetChangedListener { sender, verticalOffset ->
                        ablHeaderOffsetChanged(sender, verticalOffset) })
            }
        }

        // The waiting overlay stays visible until displayTodoContents hides it.
        binding.rlWaitingForResponseWrapper.visibility = View.VISIBLE
        lifecycleScope.launch {
            val responsePayload = JSONObject()
            // getTodoContents fills responsePayload and returns the response header, which
            // processServerResponseHeader uses to choose between the display callback and the
            // hide-waiting callback.
            val serverResponseHeader = getTodoContents(
                LogInActivity.cookies,
                JSONObject().put("user_login", LogInActivity.userLogin!!)
                    .put("todo_id", MainActivity.todosFragment.todoItems[todoPosition].todoId),
                responsePayload
            )
            LogInActivity.processServerResponseHeader(
                requireContext(),
                serverResponseHeader,
                OnResumeDisplayCallback(this@TodoContentsFragment, responsePayload),
                OnResumeHideWaitingCallback(this@TodoContentsFragment),
                false,
                true
            )
        }
    }

    override fun onPause() {
        super.onPause()

        if (TrackerService.isRunning() && todoContentItems.isNotEmpty()) {
            TrackerService.todoContentItems.clear()
            TrackerService.todoContentItems.addAll(todoContentItems)
            TrackerService.todoPosition = todoPosition
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()

        // With 3 attachments the loop removes indices 2, 1 and 0; after the post-decrement,
        // attachedItemsIndex + 1 is the index just removed.
        if (attachedTcMediaItems.isNotEmpty()) {
            var attachedItemsIndex = attachedTcMediaItems.size - 1
            while (attachedItemsIndex >= 0) {
                attachedTcMediaItems.removeAt(attachedItemsIndex--)
                attachedTcMediaAdapter?.notifyItemRemoved(attachedItemsIndex + 1)
            }
            rvAttachedTcMedia.visibility = View.GONE
        }

        // The footer views belong to the activity, so the message, hint and submit state are reset
        // before they are hidden.
        etTodoMessage.setText(null)
        etTodoMessage.hint = null

        bSubmitTodoContent.isEnabled = false
        clTcfTodoFooter.visibility = View.GONE
        llHeader.visibility = View.GONE
        efabGoToMap?.visibility = View.GONE
        efabStatusMenu?.visibility = View.GONE

        // The button references are dropped with the binding, so later calls see null and skip the
        // buttons through the safe calls.
        efabGoToMap = null
        efabStatusMenu = null
        fragmentBinding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        mainMenu = menu
        menuInflater.inflate(R.menu.mm_todo_content_fragment, menu)
        mmiStatusMenu = menu.findItem(R.id.mmiStatusMenu)
        // The menu item copies the floating button's enabled state only when that button exists.
        if (efabStatusMenu != null)
            mmiStatusMenu?.isEnabled = efabStatusMenu!!.isEnabled
        mmiStatusMenu?.isVisible = true
        super.onCreateOptionsMenu(menu, menuInflater)
    }
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Returns early when the menu has not been created yet.
        mmiStatusMenu ?: return
        // The icon attribute follows the item's enabled state, and the TypedArray is recycled in
        // finally even if reading the id throws.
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
            // efabStatusMenu is forced non-null here, so this item relies on onResume having found
            // the floating button.
            R.id.mmiStatusMenu -> efabStatusMenuClick(efabStatusMenu!!)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun ablHeaderOffsetChanged(sender: AppBarLayout, verticalOffset: Int) {
        // Example: expanded height 400 and action bar 150 give 250; with a total scroll range of
        // 250 and an offset of -100, temp is 150 and delta 0.6.
        val headerHeight = expandedHeaderHeight - parentActivity.actionBarHeight

        var temp = sender.totalScrollRange - abs(verticalOffset)
        var delta = temp.toFloat() / headerHeight
        // Ratios from 0.94 to 0.99 snap to fully opaque; 0.96 becomes 1.
        if (delta in 0.94..0.99)
            delta = 1f

        parentActivity.ctlHeader.title = if (temp > 0 || MainActivity.todosFragment.todoItems.isEmpty()) {
            " "
        } else {
            if (todoPosition < MainActivity.todosFragment.todoItems.size) MainActivity.todosFragment.todoItems[todoPosition].title
            else " "
        }

        // The options menu exists only while the bar is fully collapsed; at any other offset the
        // floating buttons are visible instead.
        setHasOptionsMenu(temp == 0)

        efabStatusMenu?.apply {
            alpha = delta

            // A fully transparent button becomes INVISIBLE so it cannot take clicks.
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

    /**
     * Opens the attachment in an external viewer with read access granted; viewAttachedMediaResult
     * rechecks all attachments when the viewer closes.
     */
    internal fun attachedTcMediaItemClick(position: Int) {
        val attachedIntent = Intent(Intent.ACTION_VIEW)
        attachedIntent.flags = attachedIntent.flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
        when(attachedTcMediaItems[position].uriType) {
            AttachedTcMediaAdapter.UT_PICTURE ->
                attachedIntent.setDataAndType(attachedTcMediaItems[position].uri, "image/jpeg")
            AttachedTcMediaAdapter.UT_VIDEO ->
                attachedIntent.setDataAndType(attachedTcMediaItems[position].uri, "video/mp4")
        }

        viewAttachedMediaResult.launch(attachedIntent)
    }
    /**
     * After confirmation, removes the log entry, deletes the file if its row still resolves, drops
     * the item and rebinds the listeners of every remaining item, since each listener captures a
     * fixed index.
     */
    internal fun attachedTcMediaRemoveItemClick(position: Int) {
        CustomMessage(requireContext(),
            android.R.drawable.ic_dialog_info,
            getString(ru.elnoro.message.R.string.mt_question),
            getString(ru.elnoro.message.R.string.msg_really_want_to_remove_attached_item),
            yesButtonListener = { dialog, _ ->
                dialog.cancel()

                spMediaLocationsLog.edit {
                    // The log entry is removed first, so the file is not restored as a draft even
                    // if the delete below fails.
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

                    // Example: after removing index 1 of 3, the former index 2 gets listeners for
                    // index 1.
                    attachedTcMediaItems.forEachIndexed { index, item ->
                        item.apply {
                            onItemClickListener = { attachedTcMediaItemClick(index) }
                            onRemoveItemClickListener = { attachedTcMediaRemoveItemClick(index) }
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

    /**
     * Builds a popup with group 0 for camera capture and group 1 for picking from files, with the
     * caption suffixed; only photo and video buttons act, others return false and leave the click
     * unconsumed.
     */
    private fun bAttachTcMediaClick(view: View) {
        if (MainActivity.todosFragment.todoItems[todoPosition].pictureButtons != null) {
            val bAttachTcMedia = PopupMenu(requireContext(), view)

            run {
                MainActivity.todosFragment.todoItems[todoPosition].pictureButtons!!.forEach { button ->
                    bAttachTcMedia.menu.add(0, Menu.NONE, Menu.NONE, button.buttonCaption)
                        .setOnMenuItemClickListener {
                            when {
                                button.buttonType == "photo" || button.buttonType == "video" -> {
                                    pmiTakePictureClick(pictureButtonId = button.buttonId,
                                        pictureButtonType = button.buttonType)

                                    true
                                }

                                else -> {
                                    false
                                }
                            }
                        }
                }
            }

            run {
                MainActivity.todosFragment.todoItems[todoPosition].pictureButtons!!.forEach { button ->
                    bAttachTcMedia.menu.add(1, Menu.NONE, Menu.NONE, "${button.buttonCaption} из файла")
                        .setOnMenuItemClickListener {
                            when {
                                button.buttonType == "photo" || button.buttonType == "video" -> {
                                    pmiPickPictureClick(pictureButtonId = button.buttonId,
                                        pictureButtonType = button.buttonType)

                                    true
                                }

                                else -> {
                                    false
                                }
                            }
                        }
                }
            }

            // The divider between the two groups is shown on platforms that support group
            // dividers.
            bAttachTcMedia.menu.setGroupDividerEnabled(true)
            bAttachTcMedia.show()
        }
    }

    /**
     * Moves the draft into the thread as a submitting entry, clears the footer, and queues a copy
     * for UploaderService; blank text and no attachments give no entry at all.
     */
    private fun bSubmitTodoContentClick() {
        hideKeyboard()

        val caption = when {
            etTodoMessage.text.trim().toString() != "" -> {
                etTodoMessage.text.trim().toString()
            }

            else -> null
        }

        // Each attachment becomes a remote item with the same uri, type, name, size, duration and
        // button id.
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

        // Items are removed from the end with a notify for each index, matching the removal order.
        repeat(attachedTcMediaItems.size) {
            attachedTcMediaItems.removeAt(attachedTcMediaItems.size - 1)
            attachedTcMediaAdapter?.notifyItemRemoved(attachedTcMediaItems.size)
        }
        if (rvAttachedTcMedia.visibility == View.VISIBLE) {
            rvAttachedTcMedia.visibility = View.GONE
        }
        etTodoMessageTextChanged(text = etTodoMessage.text.toString())

        when {
            caption != null || media != null -> {
                when {
                    binding.tvTodoContentsPlaceholder.visibility == View.VISIBLE -> {
                        binding.tvTodoContentsPlaceholder.visibility = View.INVISIBLE
                        binding.rvTodoContents.visibility = View.VISIBLE
                    }
                }

                todoContentItems.add(
                    TodoContentsAdapter.TodoContentItem(todoContentId = System.currentTimeMillis(),
                        message = caption,
                        itemType = TodoContentsAdapter.IT_SUBMITTING,
                        remoteTcMediaItems = media)
                )
                val scrollToPosition = todoContentItems.size - 1
                todoContentsAdapter?.notifyItemInserted(scrollToPosition)

                // The scroll waits 50 ms so the inserted row can be laid out first.
                lifecycleScope.launch {
                    delay(50)
                    binding.rvTodoContents.scrollToPosition(scrollToPosition)
                }

                when {
                    todoContentItems[scrollToPosition].remoteTcMediaItems != null -> {
                        // Each click listener captures scrollToPosition, the entry's index in the
                        // thread.
                        repeat(todoContentItems[scrollToPosition].remoteTcMediaItems!!.size) { i ->
                            todoContentItems[scrollToPosition].remoteTcMediaItems!![i].onItemClickListener = { rmItemPosition ->
                                remoteTcMediaItemClick(tcItemPosition = scrollToPosition,
                                    rmItemPosition = rmItemPosition)
                            }
                        }
                    }
                }

                when {
                    // The service is started and the queue callbacks registered only when it is
                    // not running.
                    !UploaderService.isRunning() -> {
                        ContextCompat.startForegroundService(requireContext(),
                            Intent(requireContext(), UploaderService::class.java))

                        UploaderService.spQueuedTciLog = requireContext().getSharedPreferences(getString(R.string.fk_queued_tci_log),
                            Context.MODE_PRIVATE)

                        UploaderService.tciQueue.addOnListChangedCallback(UploaderService.tciQueueCallbacks)
                    }
                }

                // New remote item objects are built for the queue, so fields later changed on the
                // displayed items are not shared; onStatusChanged routes status updates back to
                // queuedTciStatusChanged.
                UploaderService.tciQueue.add(UploaderService.QueuedTodoContentItem(todoId = MainActivity.todosFragment.todoItems[todoPosition].todoId,
                    todoContentIdFromClient = todoContentItems[scrollToPosition].todoContentId!!,
                    title = todoContentItems[scrollToPosition].title,
                    message = todoContentItems[scrollToPosition].message,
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
                    onStatusChanged = this::queuedTciStatusChanged
                ))
            }
        }
    }

    /**
     * Returns the DATA column of the row, its file-system path, or null when the query fails or
     * the cursor is empty.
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

    /**
     * Copies the compressed file into the content uri on a new thread, deletes the file only after
     * both streams close, and reports on that thread.
     */
    private fun moveCompressedPicture(cr: ContentResolver,
                                      filePath: File,
                                      contentUri: Uri,
                                      callback: (success: Boolean, ex: Exception?) -> Unit) {
        Thread {
            try {
                val srcStream = FileInputStream(filePath)

                val destStream = cr.openOutputStream(contentUri)!!
                srcStream.copyTo(destStream)
                destStream.close()

                srcStream.close()
                filePath.delete()
                callback(true, null)
            } catch (ex: Exception) {
                callback(false, ex)
            }
        }.apply {
            start()
        }
    }

    fun compressPicture(
        contentResolver: ContentResolver,
        pictureUri: Uri,
        displayName: String,
        onStartCallback: (Unit) -> Unit,
        onFinishCallback: (errorMessage: String?, newPictureUri: Uri?) -> Unit
    ) {
        val pictureFilePath = getFilePath(contentResolver, pictureUri)
        if (pictureFilePath == null) {
            onFinishCallback(getString(ru.elnoro.message.R.string.msg_unable_to_get_file_path), null)
            return
        }
        val pictureFile = File(pictureFilePath)
        onStartCallback(Unit)
        lifecycleScope.launch {
            // Compressor.compress is given the application context and the default constraint set.
            val compressedPictureFile = Compressor.compress(parentActivity.applicationContext, pictureFile) {
                default()
            }
            val destPictureUri = generateMediaUri(AttachedTcMediaAdapter.UT_PICTURE, displayName)!!
            var compressionFinished = false
            // The flag is set from the worker thread and polled every 100 ms, which keeps
            // onFinishCallback on the coroutine's thread.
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

    /**
     * Copies a file at sourceFilePath into destContentUri on a new thread, deletes the file only
     * after both streams close, and reports on that thread.
     */
    internal fun moveCompressedVideo(
        resolver: ContentResolver,
        sourceFilePath: String,
        destContentUri: Uri,
        onCompleteCallback: (success: Boolean, error: Exception?) -> Unit
    ) {
        Thread {
            try {
                val pictureFile = File(sourceFilePath)
                val sis = FileInputStream(pictureFile)
                val destPictureOutputStream = resolver.openOutputStream(destContentUri)!!
                sis.copyTo(destPictureOutputStream)
                destPictureOutputStream.close()
                sis.close()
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
                        // An empty cursor means no matching row yet, so compressVideoOnSuccess
                        // takes the output path and the finish callback.
                        if (!it.moveToNext()) {
                            // The compressed video is not in the media store yet; move it there
                            // The move is polled in lifecycleScope, so onFinishCallback runs on the UI thread.
                            lifecycleScope.launch {
                                compressVideoOnSuccess(Ref.ObjectRef(), this@TodoContentsFragment, displayName, contentResolver, path!!, onFinishCallback)
                            }
                        }
                        else {
                            // With a matching row its id is appended to the video collection URI
                            // and passed on as the result.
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
                override fun onCancelled(index: Int) {
                }
            }
        )
    }

    /**
     * Deletes every row of the cursor whose size is zero or less, building each row's URI from the
     * collection uri and its _ID.
     */
    private fun processResult(cursor: Cursor, uri: Uri, resolver: ContentResolver) {
        while (cursor.moveToNext()) {
            val sizeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val originalSize = cursor.getLong(sizeColumnIndex)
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

    /**
     * Adds an attachment to the footer list, creating the horizontal adapter on first use; a URI
     * already in the list shows a notice and adds nothing.
     */
    private fun displayAttachedTcMediaItem(attachedTcMediaItem: AttachedTcMediaAdapter.AttachedTcMediaItem) {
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
            if (attachedItem.uri == attachedTcMediaItem.uri) {
                val title = getString(ru.elnoro.message.R.string.mt_notice)
                val message = getString(ru.elnoro.message.R.string.msg_file_already_attached)
                CustomMessage(
                    context = requireContext(),
                    icon = android.R.drawable.ic_dialog_info,
                    title = title,
                    text = message,
                ).show()
                return
            }
        }

        if (rvAttachedTcMedia.visibility == View.GONE) rvAttachedTcMedia.visibility = View.VISIBLE

        // The listeners receive the adapter position at click time, unlike the index-capturing
        // listeners set in attachedTcMediaRemoveItemClick.
        attachedTcMediaItems.add(attachedTcMediaItem)
        val index = attachedTcMediaItems.size - 1
        val item = attachedTcMediaItems[index]
        item.onItemClickListener = { position -> attachedTcMediaItemClick(position) }
        item.onRemoveItemClickListener = { position -> attachedTcMediaRemoveItemClick(position) }
        attachedTcMediaAdapter?.notifyItemInserted(index)
        // Прокручиваем RecyclerView к последней добавленной позиции
        rvAttachedTcMedia.scrollToPosition(index)

        // Any attachment enables submitting, even with an empty message.
        if (!bSubmitTodoContent.isEnabled) bSubmitTodoContent.isEnabled = true
    }

    /**
     * Looks up a file by exact display name in the collection that fits its MIME type and returns
     * it as a remote item, or null when no row matches.
     */
    private fun findTcMediaItem(
        fragment: TodoContentsFragment,
        tcMediaItemName: String,
        mediaType: String,
        incomingName: String? = null
    ): RemoteTcMediaItem? {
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
            }/${MainActivity.todosFragment.todoItems[fragment.todoPosition].todoId}%"

        var tcMediaItem: RemoteTcMediaItem? = null
        val cursor = fragment.parentActivity.applicationContext.contentResolver.query(
            mediaTableUri, null, selection, arrayOf(relativePathPattern, tcMediaItemName), null
        )
        cursor?.use { cursor ->
            if (!cursor.moveToNext()) {
                // Returning from inside use still closes the cursor.
                return null
            }
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
            val size =
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))

            val durationColumnIndex =
                cursor.getColumnIndex(MediaStore.Video.Media.DURATION)

            // A null duration, as in picture rows, becomes a null item duration.
            val duration = if (!cursor.isNull(durationColumnIndex)) {
                cursor.getLong(durationColumnIndex)
            } else {
                null
            }

            val contentUri = ContentUris.withAppendedId(mediaTableUri, id)

            // 1 — изображение, 2 — видео, 0 — прочие файлы
            val type = when (mediaType) {
                "image/jpeg", "image/png" -> RemoteTcMediaAdapter.UT_PICTURE

                "video/mp4" -> RemoteTcMediaAdapter.UT_VIDEO

                else -> RemoteTcMediaAdapter.UT_MISC
            }
            tcMediaItem = RemoteTcMediaItem(
                uri = contentUri,
                uriType = type,
                displayName = tcMediaItemName,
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

            // Only a positive button_id is kept; a missing or zero id gives null.
            val buttonId = if (tcMediaJson.getJSONObject(j).optInt("button_id") > 0)
                tcMediaJson.getJSONObject(j).optInt(
                    "button_id"
                )
            else
                null

            // A missing or empty incoming_name is treated as absent.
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
                "image/jpeg", "image/png" -> RemoteTcMediaAdapter.UT_PICTURE
                "video/mp4" -> RemoteTcMediaAdapter.UT_VIDEO
                else -> RemoteTcMediaAdapter.UT_MISC
            }

            // Takes the last folder of incoming_name as the sub-folder: "a/b/c.jpg" gives "b".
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

            // getBoolean throws when is_uploaded is missing.
            val uploaded = tcMediaJson.getJSONObject(j).getBoolean("is_uploaded")
            val foundTcMediaItem = findTcMediaItem(fragment, tcMediaItemName, mediaType, subPath)

            when {
                // не загружен на сервер и в хранилище отсутствует
                !uploaded && foundTcMediaItem == null -> {
                    todoContentItem.remoteTcMediaItems?.add(
                        RemoteTcMediaItem(
                            uri = null,
                            uriType = mediaTypeInt,
                            displayName = tcMediaItemName,
                            size = null,
                            duration = null,
                            pictureButtonId = buttonId,
                            incomingFileName = null,
                            itemType = RemoteTcMediaAdapter.IT_NOT_SUBMITTED
                        )
                    )
                }

                // не загружен на сервер, но в хранилище присутствует
                !uploaded && foundTcMediaItem != null -> {
                    todoContentItem.remoteTcMediaItems?.add(
                        RemoteTcMediaItem(
                            uri = foundTcMediaItem.uri,
                            uriType = mediaTypeInt,
                            displayName = tcMediaItemName,
                            size = foundTcMediaItem.size,
                            duration = foundTcMediaItem.duration,
                            pictureButtonId = buttonId,
                            incomingFileName = incomingName,
                            itemType = RemoteTcMediaAdapter.IT_NOT_SUBMITTED
                        )
                    )
                }

                // загружен на сервер, но в хранилище отсутствует
                uploaded && foundTcMediaItem == null -> {
                    // An uploaded file that is not stored locally is marked incoming when it has
                    // an incoming name and submitted otherwise.
                    val sourceType =
                        if (incomingName != null) RemoteTcMediaAdapter.IT_INCOMING
                        else RemoteTcMediaAdapter.IT_SUBMITTED
                    todoContentItem.remoteTcMediaItems?.add(
                        RemoteTcMediaItem(
                            uri = null,
                            uriType = mediaTypeInt,
                            displayName = tcMediaItemName,
                            size = if (tcMediaJson.getJSONObject(j).optLong(
                                    "size",
                                    0
                                ) > 0
                            ) tcMediaJson.getJSONObject(j).getLong("size") else null,
                            duration = null,
                            pictureButtonId = buttonId,
                            incomingFileName = incomingName,
                            itemType = sourceType
                        )
                    )
                }

                // загружен на сервер и в хранилище присутствует
                else -> {
                    // A positive size from the server takes precedence over the local row's size.
                    val size =
                        if (tcMediaJson.getJSONObject(j).optLong(
                                "size",
                                0
                            ) > 0
                        ) tcMediaJson.getJSONObject(
                            j
                        )
                            .getLong("size") else foundTcMediaItem?.size
                    // Both branches drop buttonId. A missing incomingName gives type 3 with no
                    // name; otherwise type 6 keeps it.
                    if (incomingName == null) {
                        todoContentItem.remoteTcMediaItems?.add(
                            RemoteTcMediaItem(
                                uri = foundTcMediaItem?.uri,
                                uriType = mediaTypeInt,
                                displayName = tcMediaItemName,
                                size = size,
                                duration = foundTcMediaItem?.duration,
                                pictureButtonId = null,
                                incomingFileName = null,
                                itemType = RemoteTcMediaAdapter.IT_SUBMITTED
                            )
                        )

                    } else {
                        todoContentItem.remoteTcMediaItems?.add(
                            RemoteTcMediaItem(
                                uri = foundTcMediaItem?.uri,
                                uriType = mediaTypeInt,
                                displayName = tcMediaItemName,
                                size = size,
                                duration = foundTcMediaItem?.duration,
                                pictureButtonId = null,
                                incomingFileName = incomingName,
                                itemType = RemoteTcMediaAdapter.IT_DOWNLOADED_AS_INCOMING
                            )
                        )
                    }
                }
            }
            // The remote list is forced non-null; displayTodoContents creates it whenever
            // content_files is non-empty.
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

	private fun restoreAttachedTcMediaItems(fragment: TodoContentsFragment) {
		for (m in fragment.spMediaLocationsLog.all) {
			val keyUri = m.key
			val mediaLocation = m.value.toString()

			// проверим к какой заявке относится
			val items1 = mediaLocation.substringBefore('>')

			if (items1.toLong() != MainActivity.todosFragment.todoItems[fragment.todoPosition].todoId) continue

			// проверим, не этот ли файл уже добавлен в Очередь
			val uri = Uri.parse(keyUri)
			if (fragment.mediaItemIsAtQueue(items1.toLong(), uri)) continue

			// The button id is the number between '>' and '<', 7 in "42>7<1.5;2.5".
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

				// Name, MIME type and size are read through the OpenableColumns and
				// DocumentsContract column names.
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

				val mediaType = when (mimeType) {
					"image/jpeg", "image/png" -> AttachedTcMediaAdapter.UT_PICTURE
					"video/mp4" -> AttachedTcMediaAdapter.UT_VIDEO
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
					return
				}
			}
		}
	}

	/**
	 * Refills the media list of one entry from its queued copy, wiring each item's click to
	 * remoteTcMediaItemClick, and points the queued item's status callback at this fragment.
	 */
	private fun restoreSubmittingFiles(
		fragment: TodoContentsFragment,
		todoContentItemPosition: Int,
		item: UploaderService.QueuedTodoContentItem?
	) {
		// A missing queued item or one without media changes nothing.
		if (item==null || item.remoteTcMediaItems==null) return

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

		// The status callback is replaced, so updates for this queued item now go to this fragment
		// instance.
		item.onStatusChanged = {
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

		// A thread that is already populated, e.g. after a resume, keeps its items and skips the
		// rebuild.
		if (todoContentsAdapter!!.itemCount > 0) {
			return
		}

		todoContentItems.clear()
		for (i in 0 until todoContents.length()) {
			// A title is kept only for entries from an admin with a non-null, non-empty title.
			val tciBool =
				todoContents.getJSONObject(i).getBoolean("is_from_admin") && !todoContents.getJSONObject(
					i
				).isNull("title") && todoContents.getJSONObject(
					i
				).getString("title") != ""
			// A missing, null or empty background_color gives null.
			val backgroundColor = if (todoContents.getJSONObject(i)
					.has("background_color") && !todoContents.getJSONObject(
					i
				).isNull("background_color")
			) {
				if (todoContents.getJSONObject(i).getString("background_color")!!.isNotEmpty()) todoContents.getJSONObject(
					i
				).getString("background_color") else null
			} else null

			val message = if (!todoContents.getJSONObject(i).isNull("message")) {
				todoContents.getJSONObject(i).getString("message")
			} else null

			val contentFiles = todoContents.getJSONObject(i).getJSONArray("content_files")

			// An empty media list is created only when the entry has files, so displayTcMedia and
			// restoreSubmittingFiles have a list to add to.
			todoContentItems.add(
				TodoContentsAdapter.TodoContentItem(
					todoContents.getJSONObject(i).getLong("id"),
					if (tciBool) todoContents.getJSONObject(i).getString("title") else null,
					message,
					todoContents.getJSONObject(i).getString("posted_at"),
					TodoContentsAdapter.IT_SUBMITTED,
					backgroundColor,
					if (contentFiles.length() > 0) ArrayList() else null
				)
			)

			// notify adapter that new item was inserted
			todoContentsAdapter?.notifyItemInserted(
				todoContentItems.size - 1
			)

			if (contentFiles.length() <= 0) continue

			/**
			 * проверим, есть ли в Queue данного tci, и если есть, то заполним вложения по данным об этих tci
			 */
			val qTci = UploaderService.tciQueue.firstOrNull { tci -> tci.todoContentIdFromServer==todoContentItems[i].todoContentId }
			// A queued copy of an already uploaded entry supplies its media instead of the server
			// list.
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
				// Both listeners capture i, the entry's index in the thread.
				todoContentItems[i].remoteTcMediaItems!![rmi].onItemClickListener = { remoteTciMediaItemPosition ->
					remoteTcMediaItemClick(i, remoteTciMediaItemPosition)
				}

				// обработчик долгого нажатия на медиа-элемент
				todoContentItems[i].remoteTcMediaItems!![rmi].onItemLongClickListener = { remoteTciMediaItemPosition ->
					remoteTcMediaItemLongClick(i, remoteTciMediaItemPosition)
				}
			}
		}

		// проверим, что у нас есть данные в tciQueue по этому todo
		var position = todoContentItems.size
		val qtciItems = UploaderService.tciQueue.filter { tci ->
			tci.todoId == MainActivity.todosFragment.todoItems[todoPosition].todoId && tci.itemType == TodoContentsAdapter.IT_SUBMITTING
		}
		if (qtciItems.isNotEmpty()) {
			qtciItems.forEach { qtci ->
				qtci.onStatusChanged = {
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

		// В соответствии с наличием контента меняем видимость RecyclerView и TextView
		if (todoContentItems.isNotEmpty() && binding.rvTodoContents.visibility == View.INVISIBLE) {
			binding.tvTodoContentsPlaceholder.visibility = View.INVISIBLE
			binding.rvTodoContents.visibility = View.VISIBLE
		}

		// проскролим к последнему tci-item
		binding.rvTodoContents.scrollToPosition(todoContentItems.size - 1)

		// свернём шапку, если туду-контентов больше одного
		if (todoContentItems.size > 1) {
			// The header collapses with animation only when the thread has more than one entry.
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

    private fun efabGoToMapClick() {
        val locationUrl = MainActivity.todosFragment.todoItems[todoPosition].locationUrl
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
        TodoStatusRequestTask(fragment, cookieData, requestParams, responsePayload)()
    }

    private fun efabStatusMenuClick(sender: View) {
        if (MainActivity.todosFragment.todoItems[todoPosition].todoButtons == null)
            return
        val menu = PopupMenu(requireContext(), sender)
        MainActivity.todosFragment.todoItems[todoPosition].todoButtons!!.forEach { button ->
            val menuItem = menu.menu.add(button.buttonCaption)
            menuItem.setOnMenuItemClickListener {
                efabStatusMenu?.isEnabled = false
                mmiStatusMenu?.isEnabled = false
                bAttachTcMedia.isEnabled = false
                // onPrepareOptionsMenu is called directly so the disabled icon shows at once.
                mainMenu?.let { onPrepareOptionsMenu(it) }
                lifecycleScope.launch {
                    TodoStatusClickTask(
                        this@TodoContentsFragment,
                        button,
                    )()
                }
                true
            }
        }
        menu.show()
    }

    /**
     * Focusing the message field collapses the header when it is taller than the action bar.
     */
    private fun etTodoMessageFocus() {
        val height = parentActivity.ablHeader.height
        if (height > parentActivity.actionBarHeight) {
            parentActivity.ablHeader.setExpanded(false, true)
        }
    }

    /**
     * Submitting is possible with non-blank text or at least one attachment.
     */
    private fun etTodoMessageTextChanged(text: String) {
        bSubmitTodoContent.isEnabled = when {
            text.trim() != "" -> true
            attachedTcMediaItems.isNotEmpty() -> true
            else -> false
        }
    }

    internal fun generateMediaUri(uriType: Int, displayName: String? = null, extraPath: String? = null): Uri? {
        val millis = System.currentTimeMillis()
        val uri = when (uriType) {
            1 -> MediaStore.Images.Media.getContentUri("external_primary")
            2 -> MediaStore.Video.Media.getContentUri("external_primary")
            else -> MediaStore.Downloads.getContentUri("external_primary")
        }
        if (displayName == null) {
            // Without displayName the generated name is stored in newMediaName, e.g.
            // "12345_original.jpg"; for types other than 1 and 2 the method returns null before
            // inserting.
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
                // A .png display name is stored as image/png, and every other picture as
                // image/jpeg.
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, displayName?.let { when(it.substringAfterLast('.', "").lowercase()) {
                    "png" -> "image/png"
                    else -> "image/jpeg"
                }
                } ?: "image/jpeg")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, extraPath?.let {
                    "Pictures/${getString(R.string.app_name_en)}/$extraPath"
                } ?: "Pictures/${getString(R.string.app_name_en)}/${MainActivity.todosFragment.todoItems[todoPosition].todoId}")
            }
            2 -> {
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, extraPath?.let {
                    "Movies/${getString(R.string.app_name_en)}/$extraPath"
                } ?: "Movies/${getString(R.string.app_name_en)}/${MainActivity.todosFragment.todoItems[todoPosition].todoId}")
            }
            else -> {
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "*/*")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, extraPath?.let {
                    "Download/${getString(R.string.app_name_en)}/$extraPath"
                } ?: "Download/${getString(R.string.app_name_en)}/${MainActivity.todosFragment.todoItems[todoPosition].todoId}")
            }
        }

        return parentActivity.applicationContext.contentResolver.insert(uri, contentValues)
    }

    // Copies sourceUri into targetUri on a worker thread, deletes the source and reports the outcome to callback
    internal fun moveFile(
        fragment: TodoContentsFragment,
        sourceUri: Uri,
        targetUri: Uri,
        callback: (Boolean, Exception?) -> Unit,
    ) {
        Thread {
            try {
                val inputStream: InputStream = fragment.parentActivity.applicationContext.contentResolver.openInputStream(sourceUri)!!
                val outputStream: OutputStream = fragment.parentActivity.applicationContext.contentResolver.openOutputStream(targetUri)!!

                inputStream.copyTo(outputStream)

                outputStream.close()
                inputStream.close()

                // The source is deleted only after both streams are closed without an exception.
                fragment.parentActivity.applicationContext.contentResolver.delete(sourceUri, null, null)

                callback(true, null)
            } catch (e: Exception) {
                callback(false, e)
            }
        }.start()
    }

    /**
     * Runs GenerateMediaUriCoroutine for the remote item and downloader URI in a child coroutine
     * and returns its result.
     */
    internal suspend fun generateMediaUri(
        remoteMediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem,
        downloaderUri: Uri
    ) = coroutineScope {
        async { GenerateMediaUriCoroutine(
            this@TodoContentsFragment,
            remoteMediaItem,
            downloaderUri
        )() }.await()
    }

    /**
     * Runs GetTodoContentsCoroutine, which fills responsePayload, and returns its result forced
     * non-null, so a null result throws.
     */
    suspend fun getTodoContents(
        cookieData: JSONObject,
        requestParams: JSONObject,
        responsePayload: JSONObject
    ) = coroutineScope {
        async { GetTodoContentsCoroutine(
            this@TodoContentsFragment,
            cookieData,
            requestParams,
            responsePayload
        )() }.await()!!
    }

    /**
     * Opens the system document picker for JPEG photos or MP4 videos, starting in the matching
     * collection and allowing several files; other button types return without launching.
     */
    fun pickPicture(buttonType: String) {
        val contentUri: Uri? = when (buttonType) {
            "photo" -> MediaStore.Images.Media.getContentUri("external_primary")
            "video" -> MediaStore.Video.Media.getContentUri("external_primary")
            else -> null
        }
        contentUri ?: return
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, contentUri)
            type = when (buttonType) {
                "photo" -> "image/jpeg"
                "video" -> "video/mp4"
                else -> null
            }
            // This return leaves pickPicture itself, since apply takes an inline lambda.
            type ?: return
            pickPictureResult.launch(this)
        }
    }

    /** ############################################################
     *                   Permission management
     * ############################################################
     */

    /**
     * Called when the PmiPickPicture menu item has been clicked. Checks that we have the
     * necessary permission(s) and offers to show the picture picker app.
     * @param pictureButtonId The value of "id" sent to us by the server (part of the picture buttons array).
     * @param pictureButtonType The value of "type" sent to us by the server (part of the picture buttons array).
     */
    private fun pmiPickPictureClick(pictureButtonId: Int, pictureButtonType: String) {
        this.pictureButtonId = pictureButtonId
        this.pictureButtonType = pictureButtonType
        // Need appropriate permission for what we are about to do.
        val perms = arrayOf(Permissions.PT_MEDIA_STORAGE)
        // The grant is checked again at each click, because it may have been revoked since
        // onViewCreated.
        mediaStorageGranted = Permissions(requireContext(), perms).isGranted()!![0]
        if (!mediaStorageGranted) {
            // Missing permission: explain and offer to request it
            PermissionsNeededMessage(requireContext(), perms) { dialogInterface, _ ->
                dialogInterface.cancel()
                requestedPermissions = Permissions(requireContext(), arrayOf(Permissions.PT_MEDIA_STORAGE)).request(permissionsRequestResult)
            }.show()
            return
        }
        // Got required permission(s)
        pickPicture(this.pictureButtonType!!)
    }

    /**
     * Called when the PmiTakePicture menu item has been clicked. Checks that we have the
     * necessary permission(s) and offers to show the camera app.
     * @param pictureButtonId The value of "id" sent to us by the server (part of the picture buttons array).
     * @param pictureButtonType The value of "type" sent to us by the server (part of the picture buttons array).
     */
    private fun pmiTakePictureClick(pictureButtonId: Int, pictureButtonType: String) {
        // Only the button id is stored; the capture result handler checks newMediaUri and
        // pictureButtonId, not the type.
        this.pictureButtonId = pictureButtonId
        // Check that we have required permission.
        val perms = if (pictureButtonType == "photo")
            arrayOf(Permissions.PT_CAMERA_PICTURE)
        else
            arrayOf(Permissions.PT_CAMERA_VIDEO)
        if (!Permissions(requireContext(), perms).isGranted()!![0]) {
            // Missing permission: explain and offer to request it
            PermissionsNeededMessage(requireContext(), perms) { dialogInterface, _ ->
                dialogInterface.cancel()
                // Permission request
                requestedPermissions = Permissions(requireContext(), perms).request(permissionsRequestResult)
            }.show()
            return
        }
        // Got required permission(s). Call appropriate action.
        takePicture(pictureButtonType)
    }

    /** ############################################################################
     *              Process queued TodoContent items status changes (client->server)
     * ############################################################################
     */

    /**
     * Called when queued TodoContent item status has been changed due to communications with
     * the server.
     * @param sourceItem Queued item for which the status has changed.
     */
    fun queuedTciStatusChanged(sourceItem: UploaderService.QueuedTodoContentItem) {
        // First, search by id sent to us by the client.
        var tcItem = todoContentItems.firstOrNull { contentItem: TodoContentsAdapter.TodoContentItem ->
            contentItem.todoContentId == sourceItem.todoContentIdFromClient
        }
        // If found, its type differs and the new type is 1...
        if (tcItem != null && tcItem.itemType != sourceItem.itemType &&
            sourceItem.itemType == TodoContentsAdapter.IT_SUBMITTED
        ) {
            // TodoContent item has been successfully uploaded to the server
            tcItem.todoContentId = sourceItem.todoContentIdFromServer
            tcItem.postedAt = sourceItem.postedAt
            tcItem.itemType = sourceItem.itemType
            // Adapter notifications go through runOnUiThread, so the status callback can arrive on
            // any thread.
            parentActivity.runOnUiThread {
                todoContentsAdapter?.notifyItemChanged(todoContentItems.indexOf(tcItem))
            }
            return
        }
        // Otherwise, search by id from the server. It is possible that the TodoContent item
        // type has already been changed earlier but the remote TC media has a different status.
        tcItem = todoContentItems.firstOrNull { contentItem: TodoContentsAdapter.TodoContentItem ->
            contentItem.todoContentId == sourceItem.todoContentIdFromServer
        }
        // TodoContent item found. Handle remote TC media (if any) item status change...
        tcItem?.run {
            remoteTcMediaItems?.let { mediaItems ->
                for (i in mediaItems.indices) {
                    // Look for a matching item
                    val rmItem = sourceItem.remoteTcMediaItems!!.firstOrNull { rmItem: RemoteTcMediaAdapter.RemoteTcMediaItem ->
                        rmItem.displayName == mediaItems[i].displayName &&
                                rmItem.size == mediaItems[i].size
                    }
                    // If RemoteTcMediaItem was found and its status differs from what we believe...
                    rmItem?.run {
                        if (itemType != mediaItems[i].itemType) {
                            // ...indicate new remote media item type
                            mediaItems[i].itemType = itemType
                            // The index is copied to a val so the posted runnable uses this
                            // iteration's value.
                            val index = i
                            parentActivity.runOnUiThread {
                                remoteTcMediaAdapter?.notifyItemChanged(index)
                            }
                        }
                    }
                }
            }
        }
    }

    /** ############################
     *             Actions
     * ############################
     */

    /**
     * Called when a remote TC media item within existing TodoContent item has been
     * clicked. As a result, the user may be presented with a media player or some
     * other viewer app.
     * @param tcItemPosition TodoContent item position in the adapter.
     * @param rmItemPosition Remote TC media item position in the adapter.
     */
    fun remoteTcMediaItemClick(tcItemPosition: Int, rmItemPosition: Int) {
        // Items without a URI are not opened; the read grant lets the viewer open the MediaStore
        // row.
        val remoteTcItem = todoContentItems[tcItemPosition].remoteTcMediaItems!![rmItemPosition]
        // Only items that have a URI can be opened
        remoteTcItem.uri?.run {
            // Try opening the item
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            when (remoteTcItem.uriType) {
                RemoteTcMediaAdapter.UT_PICTURE -> intent.setDataAndType(remoteTcItem.uri, "image/*")
                RemoteTcMediaAdapter.UT_VIDEO -> intent.setDataAndType(remoteTcItem.uri, "video/mp4")
                else -> intent.setDataAndType(remoteTcItem.uri, "*/*")
            }
            // Launching may fail, e.g. with android.content.ActivityNotFoundException
            try {
                // The positions are stored before launch so viewRemoteMediaResult can find the
                // item when the viewer closes.
                currentTcItemPosition = tcItemPosition
                currentRmItemPosition = rmItemPosition
                viewRemoteMediaResult.launch(intent)
            } catch (e: Exception) {
                val message = getString(ru.elnoro.message.R.string.msg_failed_to_open_remote_file)
                CustomMessage(
                    requireContext(), android.R.drawable.ic_dialog_alert,
                    getString(ru.elnoro.message.R.string.mt_attention), message
                ).show()
            }
        }
    }

    /**
     * Called when a remote TC media item within existing TodoContent item has been
     * long-clicked. Only items without a URI and of type 4 or 8 are handled.
     * @param tcItemPosition TodoContent item position in the adapter.
     * @param rmItemPosition Remote TC media item position in the adapter.
     * @return true if the long click has been handled.
     */
    private fun remoteTcMediaItemLongClick(tcItemPosition: Int, rmItemPosition: Int): Boolean {
        // Only items without a URI and of item type 4 or 8 are passed to the top-level
        // remoteTcMediaItemLongClick in lifecycleScope; the return value reports whether the click
        // was handled.
        val remoteTcItem = todoContentItems[tcItemPosition].remoteTcMediaItems!![rmItemPosition]
        if (remoteTcItem.uri == null &&
            (remoteTcItem.itemType == 4 ||
                    remoteTcItem.itemType == 8)
        ) {
            lifecycleScope.launch {
                ru.elnoro.asusr.remoteTcMediaItemLongClick(
                    remoteTcItem, this@TodoContentsFragment,
                    tcItemPosition, rmItemPosition
                )
            }
            return true
        }
        return false
    }

    /**
     * Obtains pictures buttons from JSON array sent by the server to us and stores them
     * in the current todo item.
     * @param pictureButtons Picture buttons as a JSON array ([org.json] package).
     */
    fun setPictureButtons(pictureButtons: JSONArray) {
        val todoItem = MainActivity.todosFragment.todoItems[todoPosition]
        if (todoItem.pictureButtons != null) {
            todoItem.pictureButtons = null
        }
        val pts = ArrayList<TodosAdapter.PictureButton>()
        for (i in 0 until pictureButtons.length()) {
            // getInt and getString throw when an entry lacks id, title or type.
            val id: Int = pictureButtons.getJSONObject(i).getInt("id")
            val title: String = pictureButtons.getJSONObject(i).getString("title")
            val type: String = pictureButtons.getJSONObject(i).getString("type")
            pts.add(TodosAdapter.PictureButton(id, title, type))
        }
        todoItem.pictureButtons = pts.toTypedArray()
    }

    /**
     * Obtains personal todo buttons from JSON object sent by the server to us and stores them
     * in the current todo item.
     * @param todoButtons Personal todo buttons as a JSON object ([org.json] package).
     */
    fun setTodoButtons(todoButtons: JSONObject) {
        // Make sure the status menu UI elements are enabled.
        efabStatusMenu?.isEnabled = true
        mmiStatusMenu?.isEnabled = true
        // Build an array of todo buttons and insert it into the todo position in MainActivity.todosFragment
        val todoItem = MainActivity.todosFragment.todoItems[todoPosition]
        if (todoItem.todoButtons != null) {
            todoItem.todoButtons = null
        }
        val tbs = ArrayList<TodosAdapter.TodoButton>()
        // Each key is a button id and each value its caption; a key that is not a number throws
        // NumberFormatException.
        val iter: Iterator<*> = todoButtons.keys()
        while (iter.hasNext()) {
            val idString = iter.next() as String
            val id = idString.toInt()
            val title = todoButtons[idString].toString()
            tbs.add(TodosAdapter.TodoButton(id, title))
        }
        todoItem.todoButtons = tbs.toTypedArray()
    }

    /** ############################################################
     *                      Picture/video handling
     *  ############################################################
     */

    /**
     * Starts the camera app for taking a photo or recording a video into a newly generated media URI.
     * @param buttonType "photo" or "video"; other values are ignored.
     */
    fun takePicture(buttonType: String) {
        // generateMediaUri also sets newMediaName; when it returns null the camera is not started
        // and newMediaUri keeps its old value.
        if (buttonType == "photo") {
            newMediaUri = generateMediaUri(AttachedTcMediaAdapter.UT_PICTURE) ?: return
            val intent = android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newMediaUri)
            takePictureResult.launch(intent)
        } else if (buttonType == "video") {
            newMediaUri = generateMediaUri(AttachedTcMediaAdapter.UT_VIDEO) ?: return
            val intent = android.content.Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newMediaUri)
            takePictureResult.launch(intent)
        }
    }
}
