/*
 * Generates a new video Uri for displayName and stores it in newVideoUri so the caller can see it.
 * It then asks the fragment to move the compressed file at path to that Uri. It suspends, polling
 * every 100 ms, until the move callback sets the flag or an error.
 */
package ru.elnoro.asusr

import android.content.ContentResolver
import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import ru.elnoro.adapters.AttachedTcMediaAdapter

suspend fun compressVideoOnSuccess(newVideoUri: Ref.ObjectRef<Uri>, todoFragment: TodoContentsFragment, displayName: String, contentResolver: ContentResolver, path: String, onFinish: (errorDescription: String?, videoResult: Uri?) -> Unit)
{
    val moved = Ref.BooleanRef()
    val moveError = Ref.ObjectRef<Exception>()
    newVideoUri.element = todoFragment.generateMediaUri(AttachedTcMediaAdapter.UT_VIDEO, displayName)

    todoFragment.moveCompressedVideo(contentResolver, path, newVideoUri.element!!)
    { isMoved, error ->
        moved.element = isMoved
        moveError.element = error
    }

    // Poll until the move either succeeds or reports an error
    while ((!moved.element) && (moveError.element == null)) delay(100L)
    // On success, onFinish gets a null error and the new Uri; otherwise it gets the exception's
    // message and a null Uri.
    if (moved.element) onFinish(null, newVideoUri.element)
    else onFinish(moveError.element!!.message, null)
}
