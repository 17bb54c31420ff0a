package ru.elnoro.asusr

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import ru.elnoro.adapters.AttachedTcMediaAdapter.AttachedTcMediaItem
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.adapters.TodoContentsAdapter.TodoContentItem
import ru.elnoro.asusr.databinding.FragmentTodoContentsBinding
import ru.elnoro.message.CustomMessage
import ru.elnoro.message.PermissionsNeededMessage
import ru.elnoro.permissions.Permissions

class TodoContentsFragment : Fragment() {

    var newMediaName: String? = null
    var newMediaUri: Uri? = null
    lateinit var parentActivity: MainActivity
    var pictureButtonId: Int? = null

    private var expandedHeaderHeight: Int = 0
    val todoContentItems = arrayListOf<TodoContentItem>()
    lateinit var todoContentsAdapter: TodoContentsAdapter
    var todoPosition: Int = -1

    private var cameraAvailable: Boolean = false
    private var fragmentBinding: FragmentTodoContentsBinding? = null
    private var mediaStorageGranted: Boolean = false
    private var packageBaseName: String? = null
    private var requestedPermissions: Array<Int>? = null
    private lateinit var spMediaLocationsLog: SharedPreferences

    private lateinit var permissionsRequestResult: ActivityResultLauncher<Array<String>>

    /**
     * Reads only the cursor's first row. Returns null when the cursor is empty or the MIME type is
     * neither JPEG nor MP4.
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
            // Duration stays null when the column holds no value, as for images.
            val duration =
                if (cursor.isNull(columnDuration)) {
                    null
                } else {
                    cursor.getLong(columnDuration)
                }
            // 1 = image, 2 = video
            val currItemType =
                when (mimeType) {
                    "image/jpeg" -> 1
                    "video/mp4" -> 2
                    else -> null
                }

            // Other MIME types produce no item, so nothing is displayed for them.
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

    private fun processActivityResult(ctx: TodoContentsFragment, resolver: ContentResolver) {
        val latitude: Double? =
            if (TrackerService.isRunning()) {
                TrackerService.getInstance()!!.locationData.latitude
            } else {
                null
            }
        val longitude: Double? =
            if (TrackerService.isRunning()) {
                TrackerService.getInstance()!!.locationData.longitude
            } else {
                null
            }
        val todoId =
            MainActivity.getTodosFragment().todoItems[ctx.todoPosition].todoId
        val editor = ctx.spMediaLocationsLog.edit()

        editor.putString(
            ctx.newMediaUri.toString(),
            "$todoId>${ctx.pictureButtonId}<$latitude;$longitude"
        )
        // commit writes synchronously, so the log entry exists before the media row is updated.
        editor.commit()

        // The file name ends with a millisecond timestamp before the extension
        val regularExpression = Regex("([0-9]+)\\.[0-9a-z]+$", RegexOption.IGNORE_CASE)
        // Throws unless the name has digits right before its extension. For example,
        // "img_1234567.jpg" yields timestamp 1234567.
        val result: MatchResult = regularExpression.find(ctx.newMediaName!!)!!
        val timestamp = result.groups[1]!!.value.toLong()
        val descriptor = resolver.openAssetFileDescriptor(ctx.newMediaUri!!, "r")
        val values =
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, ctx.newMediaName)
                put(MediaStore.MediaColumns.SIZE, descriptor?.length)
                // DATE_MODIFIED is in seconds, so 1234567 ms becomes 1234 after integer division.
                put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp / 1000)
            }
        // The update runs before the query, so the query sees the new name and size.
        resolver.update(ctx.newMediaUri!!, values, null, null)
        resolver.query(ctx.newMediaUri!!, null, null, null, null)?.use { cursor ->
            val mediaItem = processMedia(ctx, cursor, ctx.newMediaUri!!)

            if (mediaItem != null) {
                ctx.displayAttachedTcMediaItem(mediaItem)
            }
        }. apply {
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
        fragmentBinding = FragmentTodoContentsBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws when the fragment was created without arguments.
        todoPosition = arguments?.getInt("todoPosition")!!
        parentActivity = requireActivity() as MainActivity
        cameraAvailable = parentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        expandedHeaderHeight = parentActivity.getActionBarHeight()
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

        // Without a camera, setup stops here and permissions are never checked.
        if (!cameraAvailable) {
            CustomMessage(
                requireContext(),
                android.R.drawable.ic_dialog_alert,
                getString(ru.elnoro.message.R.string.mt_critical_notice),
                getString(ru.elnoro.message.R.string.msg_camera_not_found)
            ).show()
            return
        }
        // Element 0 is the result for the single permission requested, 0.
        mediaStorageGranted = Permissions(
            requireContext(),
            arrayOf(0)
        ).isGranted()!![0]

        if (!mediaStorageGranted) {
            PermissionsNeededMessage(
                requireContext(),
                arrayOf(0)
            ) { dialog, _ ->
                dialog.cancel()
                requestedPermissions =
                    Permissions(
                        requireContext(),
                        arrayOf(0)
                    ).request(permissionsRequestResult)
            }.show()
        } else {
            // Runs only when permission was already granted. The request path does not call it
            // here.
            deleteTrash()
        }
    }
}
