/*
 * Runs one picked file through a copy and an optional compression inside a coroutine. It starts
 * the copy with a CopyResultCallback that fills copied and copyError, then polls those refs until
 * one is set, and then closes the copy dialog. For a JPEG or an MP4, it strips the "_original"
 * suffix from the fragment's newMediaName, builds a non-cancelable progress dialog and hands off
 * to the fragment's compress method. The callbacks passed to that method show the dialog, report
 * progress and set queryDone. For other types and for failed copies, queryDone is set here.
 */
package ru.elnoro.asusr

import android.content.ContentResolver
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/*
Copies the picked file to destUri, then compresses it if it is a JPEG picture or an MP4 video.
*/
internal suspend fun ProcessPickedFile(
    resolver: ContentResolver,
    contentUri: Uri,
    destUri: Uri,
    copied: Ref.BooleanRef,
    copyError: Ref.ObjectRef<Exception?>,
    dlgCopyingFile: AlertDialog,
    fragment: TodoContentsFragment,
    queryDone: Ref.BooleanRef,
    mimeType: String,
    dialogInflater: LayoutInflater,
    currentFileNumber: Int,
    numberOfFilesToCopy: Int,
    dialogBuilder: AlertDialog.Builder

) {
    fragment.copyPickedFile(resolver, contentUri, destUri, CopyResultCallback(copied, copyError))
    // Polls every 100 ms without blocking the thread; the loop ends once the callback sets copied
    // to true or stores an error.
    while (!copied.element && copyError.element == null) {
        delay(100)
    }
    dlgCopyingFile.cancel()
    if (copied.element) {
        // The checks are exact string matches, so only "image/jpeg" and "video/mp4" reach
        // compression.
        if (mimeType == "image/jpeg") {
            // newMediaName must end in "_original.jpg" in any case, or the !! calls throw; for
            // example, "IMG_1_original.JPG" becomes "IMG_1.jpg", because a lowercase extension is
            // appended.
            val originalFileName =
                Regex("(.*)_original\\.jpg\$", RegexOption.IGNORE_CASE).find(fragment.newMediaName!!)!!
                    .groups[1]!!.value + ".jpg"
            fragment.newMediaName = originalFileName
            val layout =
                dialogInflater.inflate(
                    R.layout.dialog_compressing_picture,
                    fragment.view as ViewGroup,
                    false
                )
            // The two counters fill the message, for example 2 and 5 for the second of five files.
            layout.findViewById<TextView>(R.id.tvCompressingPicture).apply {
                text =
                    fragment.getString(
                        R.string.tv_compressing_picture,
                        currentFileNumber,
                        numberOfFilesToCopy
                    )
            }
            // Non-cancelable so the user cannot dismiss it; PictureQueryCallback cancels it when
            // compression ends.
            val dlgCompressingPicture =
                dialogBuilder
                    .setCancelable(false)
                    .setView(layout)
                    .create()
            fragment.compressPicture(
                resolver,
                destUri,
                fragment.newMediaName!!,
                ShowPictureDialog(dlgCompressingPicture),
                PictureQueryCallback(
                    dlgCompressingPicture,
                    fragment,
                    resolver,
                    destUri,
                    queryDone
                )
            )
        } else if (mimeType == "video/mp4") {
            // Same suffix rule as the JPEG branch, with ".mp4" instead.
            val originalFileName =
                Regex("(.*)_original\\.mp4\$", RegexOption.IGNORE_CASE).find(fragment.newMediaName!!)!!
                    .groups[1]!!.value + ".mp4"
            fragment.newMediaName = originalFileName
            val layout =
                dialogInflater.inflate(
                    R.layout.dialog_compressing_video,
                    fragment.view as ViewGroup,
                    false
                )
            layout.findViewById<TextView>(R.id.tvCompressingVideo).apply {
                text =
                    fragment.getString(
                        R.string.tv_compressing_video,
                        currentFileNumber,
                        numberOfFilesToCopy
                    )
            }
            val dlgCompressingVideo =
                dialogBuilder
                    .setCancelable(false)
                    .setView(layout)
                    .create()
            fragment.compressVideo(
                resolver,
                destUri,
                fragment.newMediaName!!,
                ShowVideoDialog(dlgCompressingVideo),
                VideoProgressCallback(dlgCompressingVideo),
                VideoQueryCallback(
                    dlgCompressingVideo,
                    fragment,
                    destUri,
                    resolver,
                    queryDone
                )
            )
        } else {
            // No compression starts for this type, so nothing else would set queryDone.
            queryDone.element = true
        }
    } else {
        // A failed copy shows the exception's message in a snackbar before queryDone is set.
        if (copyError.element != null) {
            Snackbar.make(
                fragment.binding.clTodoContentsFragment,
                copyError.element?.message.toString(),
                Snackbar.LENGTH_SHORT
            ).show()
        }
        queryDone.element = true
    }
}
