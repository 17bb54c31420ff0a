/*
 * Handles the end of picture compression: closes the progress dialog, then either shows the error
 * in a snackbar or processes the result, and in every case marks the shared query flag done.
 */
package ru.elnoro.asusr

import android.content.ContentResolver
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import kotlin.jvm.internal.Ref

internal class PictureQueryCallback(
    private val dlgCompressingPicture: AlertDialog,
    private val fragment: TodoContentsFragment,
    private val resolver: ContentResolver,
    private val destUri: Uri,
    private val queryDone: Ref.BooleanRef
) : Function2<String?, Uri?, Unit> {
    override fun invoke(
        errorMessage: String?,
        resultUri: Uri?
    ) {
        dlgCompressingPicture.cancel()
        if (errorMessage != null) {
            Snackbar.make(
                fragment.binding.clTodoContentsFragment,
                errorMessage,
                Snackbar.LENGTH_SHORT
            ).show()
        } else if (resultUri != null) {
            // Only the compressed result is kept: the copy at destUri is deleted before resultUri
            // is passed on.
            resolver.delete(destUri, null, null)
            fragment.processActivityResult(resolver, resultUri)
        }
        queryDone.element = true
    }
}
