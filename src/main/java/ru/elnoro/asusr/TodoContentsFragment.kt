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

class TodoContentsFragment : Fragment() {
    private lateinit var fragmentBinding: FragmentTodoContentsBinding
    private var cameraAvailable: Boolean = false
    private lateinit var packageBaseName: String
    private var mediaStorageGranted = false
    private lateinit var spMediaLocationsLog: SharedPreferences

    var newMediaUri: Uri? = null
    var newMediaName: String? = null
    private var requestedPermissions: Array<Int>? = null

    var pictureButtonId: Int? = null
    var pictureButtonType: String? = null

    private lateinit var bSubmitTodoContent : AppCompatButton
    private lateinit var etTodoMessage : EditText
    lateinit var bAttachTcMedia: AppCompatButton
    private lateinit var clTcfTodoFooter: ConstraintLayout
    private lateinit var efabGoToMap: ExtendedFloatingActionButton
    lateinit var efabStatusMenu: ExtendedFloatingActionButton
    private var expandedHeaderHeight = 0
    private lateinit var llHeader: LinearLayout
    lateinit var mainMenu: Menu
    lateinit var mmiStatusMenu: MenuItem
    lateinit var todoContentsAdapter: TodoContentsAdapter
    private lateinit var tvTodoAddedAt: TextView

    lateinit var parentActivity: MainActivity

    private val attachedTcMediaItems = ArrayList<AttachedTcMediaAdapter.AttachedTcMediaItem>()
    private var attachedTcMediaAdapter : AttachedTcMediaAdapter? = null
    private lateinit var rvAttachedTcMedia: RecyclerView

    val todoContentItems = ArrayList<TodoContentsAdapter.TodoContentItem>()
    var todoPosition = -1

    private val permissionsRequestResult =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grantResults ->
            Permissions(requireContext()).onRequestResult(
                requestedPermissions, grantResults.values.toBooleanArray(),
                { }, { })
        }

    private val pickPictureResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (pictureButtonId == null || pictureButtonType == null) return@registerForActivityResult

            if (result.resultCode != Activity.RESULT_OK) {
                pictureButtonId = null
                pictureButtonType = null
            } else {
                // Runs in lifecycleScope, so the work is cancelled when the fragment's lifecycle
                // is destroyed.
                lifecycleScope.launch {
                    pickPictureResultBody(result) }
            }
        }

    private val takePictureResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (newMediaUri == null || pictureButtonId == null) return@registerForActivityResult

            val contentResolver = parentActivity.applicationContext.contentResolver

            if (result.resultCode != Activity.RESULT_OK) {
                // On a cancelled or failed capture, the entry at newMediaUri is deleted and all
                // pending capture state is reset.
                contentResolver.delete(newMediaUri!!, null, null)
                newMediaUri = null
                newMediaName = null
                pictureButtonId = null
                return@registerForActivityResult
            }

            contentResolver.query(newMediaUri!!, null,
                null, null, null)?.use {
                // With an empty cursor nothing happens, and the pending state stays as it is.
                if (!it.moveToFirst()) return@registerForActivityResult

                val mimeType = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))

                // The captured file is named "<base>_original.<ext>", the compressed copy gets "<base>.<ext>"
                if (mimeType == "image/jpeg") {
                    // newMediaName must end in "_original.jpg" (any case), or the !! throws. For
                    // example, "IMG_1_original.jpg" gives base "IMG_1" and the new name
                    // "IMG_1.jpg".
                    val pictureFileNameBase = Regex("(.*)_original\\.jpg$",
                        RegexOption.IGNORE_CASE).find(newMediaName!!)!!
                        .groups[1]!!.value

                    newMediaName = "$pictureFileNameBase.jpg"

                    val dialogCompressingPicture =
                        requireActivity().layoutInflater.inflate(R.layout.dialog_compressing_picture,
                            view as ViewGroup, false)

                    // The progress text is filled with 1 and 1 because only one item is processed
                    // here.
                    dialogCompressingPicture.findViewById<TextView>(R.id.tvCompressingPicture).text =
                        getString(R.string.tv_compressing_picture, 1, 1)

                    // The dialog cannot be cancelled, so it stays until a compression callback
                    // dismisses it.
                    val pictureCompressorDialog = AlertDialog.Builder(requireContext()).setCancelable(false)
                        .setView(dialogCompressingPicture).create()

                    compressPicture(contentResolver, newMediaUri!!, newMediaName!!,
                        { pictureCompressorDialog.show() },
                        { _, _ ->
                            pictureCompressorDialog.dismiss()
                            // After compression completes, the captured original at newMediaUri is
                            // deleted and the pending capture state is cleared.
                            contentResolver.delete(newMediaUri!!, null, null)
                            newMediaUri = null
                            newMediaName = null
                            pictureButtonId = null
                        })
                } else if (mimeType == "video/mp4") {
                    // Same rule as for pictures: "CLIP_original.mp4" becomes "CLIP.mp4".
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

                    // The second callback only closes the dialog. The original and the pending
                    // state are kept.
                    compressVideo(contentResolver, newMediaUri!!, newMediaName!!,
                        { videoCompressorDialog.show() },
                        { videoCompressorDialog.dismiss() },
                        { _, _ ->
                            videoCompressorDialog.dismiss()
                            contentResolver.delete(newMediaUri!!, null, null)
                            newMediaUri = null
                            newMediaName = null
                            pictureButtonId = null
                        })
                }
            }
        }

    private val viewAttachedMediaResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            // Drop attached media that no longer exist after the viewer was closed
            for (i in attachedTcMediaItems.size - 1 downTo 0) {
                // Iterate from the end so that removeAt does not shift the indices of items not
                // yet checked.
                if (!MainActivity.mediaExists(requireContext(), attachedTcMediaItems[i].uri)) {
                    // The location log is keyed by the URI string, so a vanished item's entry is
                    // removed with it.
                    spMediaLocationsLog.edit {
                        remove(attachedTcMediaItems[i].uri.toString())
                    }
                    attachedTcMediaItems.removeAt(i)
                    attachedTcMediaAdapter?.notifyItemRemoved(i)

                    // After a removal, keep the last remaining attachment in view.
                    if (attachedTcMediaItems.isNotEmpty())
                        rvAttachedTcMedia.scrollToPosition(attachedTcMediaItems.size - 1)
                }
            }

            // The text is re-evaluated with its current value because the attachment list may have
            // changed.
            etTodoMessageTextChanged(etTodoMessage.text.toString())

            if (attachedTcMediaItems.isEmpty())
                if (rvAttachedTcMedia.visibility == View.VISIBLE)
                    rvAttachedTcMedia.visibility = View.GONE
        }


    private var currentRmItemPosition = -1
    private var currentTcItemPosition = -1
    private val viewRemoteMediaResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            val rmi = if ((currentRmItemPosition < 0) || (currentTcItemPosition < 0)) null else
                todoContentItems[currentTcItemPosition].remoteTcMediaItems!![currentRmItemPosition]

            if (rmi == null) return@registerForActivityResult

            if (!MainActivity.mediaExists(requireContext(), rmi.uri!!)) {
                // A null uri marks the remote item as no longer present on the device. The notify
                // call rebinds that row.
                todoContentItems[currentTcItemPosition].remoteTcMediaItems!![currentRmItemPosition].uri = null
                todoContentItems[currentTcItemPosition].remoteTcMediaAdapter?.notifyItemChanged(currentRmItemPosition)
            }

            // Both positions are reset so that a later result cannot act on a stale item.
            currentRmItemPosition = -1
            currentTcItemPosition = -1
        }
}
