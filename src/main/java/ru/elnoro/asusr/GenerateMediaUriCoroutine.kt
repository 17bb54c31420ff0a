package ru.elnoro.asusr

import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import ru.elnoro.adapters.RemoteTcMediaAdapter

internal class GenerateMediaUriCoroutine(
    private val fragment: TodoContentsFragment,
    private val remoteMediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem,
    private val downloaderUri: Uri
) {
    suspend operator fun invoke(): Uri? {
        // Passes the parent folder of incomingFileName, so "a/b/c.jpg" gives "b"; a name without
        // '/' is passed whole.
        return fragment.generateMediaUri(
            remoteMediaItem.uriType,
            remoteMediaItem.displayName,
            remoteMediaItem.incomingFileName.toString().substringBeforeLast(delimiter = '/')
                .substringAfterLast(delimiter = '/')
        )?.let { fileUri ->
            val moveResult = Ref.BooleanRef()
            val moved = Ref.BooleanRef()
            // A null fileUri skips the move; otherwise this waits, with no timeout, for the move
            // callback. A failed move gives null, as the file is not at fileUri.
            fragment.moveFile(
                fragment, sourceUri = downloaderUri, targetUri = fileUri
            ) { isMoved, _ -> moved.element = isMoved; moveResult.element = true }
            // Wait until the move callback has fired
            while (!moveResult.element) {
                delay(100L)
            }
            if (moved.element) fileUri else null
        }
    }
}
