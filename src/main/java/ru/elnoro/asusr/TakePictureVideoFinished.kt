package ru.elnoro.asusr

import android.content.ContentResolver
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

internal class TakePictureVideoFinished(
    private val dlgCompressingVideo : AlertDialog,
    private val fragment            : TodoContentsFragment,
    private val resolver            : ContentResolver
): (String?, Uri?)->Unit
{
    override fun invoke(errMsg: String?, uri: Uri?) {
        dlgCompressingVideo.cancel()
        if (errMsg != null) {
            //Вывести ошибку на экран
            Snackbar.make(fragment.binding.clTodoContentsFragment, errMsg, Snackbar.LENGTH_SHORT).show()
        } else if (uri != null && uri != fragment.newMediaUri) {
            //Удаляем исходное видео и переходим на сжатое.
            resolver.delete(fragment.newMediaUri!!, null, null)
            fragment.newMediaUri = uri
        }
        // Runs in every case. On error, a null URI or the original URI itself, the original video is kept.
        fragment.processTakePictureResult(fragment, resolver)
    }
}
