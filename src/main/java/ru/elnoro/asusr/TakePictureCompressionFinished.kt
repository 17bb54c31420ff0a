/*
 * Completion callback for picture compression that closes the progress dialog and shows any error
 * in a snackbar. If there is no error and a URI arrives, it deletes the original picture at
 * newMediaUri and switches newMediaUri to the compressed one. processTakePictureResult runs
 * afterwards in every case.
 */
package ru.elnoro.asusr

import android.content.ContentResolver
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

internal class TakePictureCompressionFinished(
    private val dlgCompressingPicture : AlertDialog,
    private val fragment              : TodoContentsFragment,
    private val resolver              : ContentResolver
): (String?, Uri?)->Unit
{
    override fun invoke(errMsg: String?, uri: Uri?) {
        dlgCompressingPicture.cancel()
        if (errMsg != null) {
            Snackbar.make(fragment.binding.clTodoContentsFragment, errMsg, Snackbar.LENGTH_SHORT).show()
        } else if (uri != null) {
            //Удаляем исходное изображение и переходим на сжатое.
            resolver.delete(fragment.newMediaUri!!, null, null)
            fragment.newMediaUri = uri
        }
        fragment.processTakePictureResult(fragment, resolver)
    }
}
