package ru.elnoro.asusr

import android.net.Uri
import android.provider.MediaStore
import android.view.MenuItem
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.adapters.TodosAdapter
import ru.elnoro.message.CustomMessage
import ru.elnoro.message.PermissionsNeededMessage
import ru.elnoro.permissions.Permissions

class TodoContentsFragment : Fragment() {

    var efabStatusMenu: ExtendedFloatingActionButton? = null
    private var mediaStorageGranted = false
    var mmiStatusMenu: MenuItem? = null
    var newMediaUri: Uri? = null
    lateinit var parentActivity: MainActivity
    var pictureButtonId: Int? = null
    var pictureButtonType: String? = null
    private var requestedPermissions: Array<Int>? = null
    var todoContentsAdapter: TodoContentsAdapter? = null
    private var currentRmItemPosition = -1
    private var currentTcItemPosition = -1
    val todoContentItems = ArrayList<TodoContentsAdapter.TodoContentItem>()
    var todoPosition = -1
    private val permissionsRequestResult: ActivityResultLauncher<Array<String>>
    private val takePictureResult: ActivityResultLauncher<android.content.Intent>
    private val viewRemoteMediaResult: ActivityResultLauncher<android.content.Intent>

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
        // Stored in fields so they remain available after this method returns, e.g. when the
        // permission request completes.
        this.pictureButtonId = pictureButtonId
        this.pictureButtonType = pictureButtonType
        // Need appropriate permission for what we are about to do.
        val perms = arrayOf(0)
        // Index 0 is the result for the single entry in perms. The result is kept in
        // mediaStorageGranted.
        mediaStorageGranted = Permissions(requireContext(), perms).isGranted()!![0]
        if (!mediaStorageGranted) {
            // Missing permission: explain and offer to request it
            PermissionsNeededMessage(requireContext(), perms) { dialogInterface, _ ->
                dialogInterface.cancel()
                // The outcome arrives later through permissionsRequestResult, so the requested
                // entries are kept in a field rather than acted on here.
                requestedPermissions = Permissions(requireContext(), arrayOf(0)).request(permissionsRequestResult)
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
        this.pictureButtonId = pictureButtonId
        // Check that we have required permission.
        val perms = if (pictureButtonType == "photo")
            arrayOf(1)
        else
            arrayOf(2)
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
            sourceItem.itemType == 1
        ) {
            // TodoContent item has been successfully uploaded to the server
            tcItem.todoContentId = sourceItem.todoContentIdFromServer
            // The client id has just been replaced by the server id, so later calls for this item
            // will only match in the search by server id below.
            tcItem.postedAt = sourceItem.postedAt
            tcItem.itemType = sourceItem.itemType
            parentActivity.runOnUiThread {
                // indexOf relies on the item still being in the list; the update is posted to the
                // UI thread because this method may be called from another thread.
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
            // Media items are matched by displayName and size, not by position, and
            // sourceItem.remoteTcMediaItems is asserted non-null whenever the local item has
            // media.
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
        // Both positions must be valid and the item must have a media list, otherwise this throws.
        val remoteTcItem = todoContentItems[tcItemPosition].remoteTcMediaItems!![rmItemPosition]
        // Only items that have a URI can be opened
        remoteTcItem.uri?.run {
            // Try opening the item
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            // Lets the viewer app read a content URI it does not own.
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // uriType 1 is opened as any image, 2 as MP4 video, and anything else with a wildcard
            // type.
            when (remoteTcItem.uriType) {
                1 -> intent.setDataAndType(remoteTcItem.uri, "image/*")
                2 -> intent.setDataAndType(remoteTcItem.uri, "video/mp4")
                else -> intent.setDataAndType(remoteTcItem.uri, "*/*")
            }
            // Launching may fail, e.g. with android.content.ActivityNotFoundException
            try {
                // Positions are stored before launching so the result can be tied back to this
                // item. They stay set even if launch throws.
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
        val remoteTcItem = todoContentItems[tcItemPosition].remoteTcMediaItems!![rmItemPosition]
        // Only items with no URI and of type 4 or 8 react to a long click. All others fall through
        // to false.
        if (remoteTcItem.uri == null &&
            (remoteTcItem.itemType == 4 ||
                    remoteTcItem.itemType == 8)
        ) {
            // The action runs as a coroutine in the fragment's lifecycle scope, so true is
            // returned before it finishes.
            lifecycleScope.launch {
                CustomMessage.remoteTcMediaItemLongClickAction(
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
        // Example: [{"id":3,"title":"Front","type":"photo"}] gives one PictureButton(3, "Front",
        // "photo"). A missing field throws JSONException, which leaves pictureButtons null because
        // the old value was cleared first.
        for (i in 0 until pictureButtons.length()) {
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
        // Enabled before parsing, so the menus stay enabled even if the buttons below fail to
        // parse.
        mmiStatusMenu?.isEnabled = true
        // Build an array of todo buttons and insert it into the todo position in MainActivity.todosFragment
        val todoItem = MainActivity.todosFragment.todoItems[todoPosition]
        if (todoItem.todoButtons != null) {
            todoItem.todoButtons = null
        }
        val tbs = ArrayList<TodosAdapter.TodoButton>()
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
        if (buttonType == "photo") {
            // If no URI can be generated, the method returns without launching, and newMediaUri is
            // left null.
            newMediaUri = generateMediaUri(1) ?: return
            val intent = android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With EXTRA_OUTPUT the camera app writes the full-size result to newMediaUri instead
            // of returning it in the intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newMediaUri)
            takePictureResult.launch(intent)
        } else if (buttonType == "video") {
            newMediaUri = generateMediaUri(2) ?: return
            val intent = android.content.Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newMediaUri)
            takePictureResult.launch(intent)
        }
    }

}
