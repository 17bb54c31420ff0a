/*
 * Handles the end of video compression: closes the dialog, then either shows the error message in
 * a snackbar or hands the result URI to the fragment, and always sets the shared query flag.
 */
package ru.elnoro.asusr

import android.content.ContentResolver
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import kotlin.jvm.internal.Ref

internal class VideoQueryCallback(
    private val dlgCompressingVideo: AlertDialog,
    private val fragment: TodoContentsFragment,
    private val destUri: Uri,
    private val resolver: ContentResolver,
    private val queryDone: Ref.BooleanRef
) : Function2<String?, Uri?, Unit> {
    override fun invoke(
        receivedStringResult: String?,
        receivedUriResult: Uri?
    ) {
        dlgCompressingVideo.cancel()
        if (receivedStringResult != null) {
            Snackbar.make(
                fragment.binding.clTodoContentsFragment,
                receivedStringResult,
                Snackbar.LENGTH_SHORT
            ).show()
        } else if (receivedUriResult != null) {
            // When the result is a different URI, the copy at destUri is deleted first; when it is
            // destUri itself, deleting would remove the result, so the URI is only processed.
            if (receivedUriResult != destUri) {
                resolver.delete(destUri, null, null)
                fragment.processActivityResult(resolver, receivedUriResult)
            } else {
                fragment.processActivityResult(resolver, destUri)
            }
        }
        queryDone.element = true
    }
}
