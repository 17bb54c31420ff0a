/*
 * After a submit response, this moves the media item back to the pending type and, when the header
 * status is -40, starts login in the background with an empty completion.
 */
package ru.elnoro.asusr

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elnoro.adapters.RemoteTcMediaAdapter

/** Marks the item as type 1 and re-authenticates when the server reports status -40. */
internal class SubmitMediaItemTypeOneAuth(
	private val mediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem,
	private val responseHeader: LogInActivity.ServerResponseHeader,
	private val jobScope: CoroutineScope,
	private val context: Context,
) : (Unit) -> Unit {
	override fun invoke(unit: Unit) {
		mediaItem.itemType = RemoteTcMediaAdapter.IT_SUBMIT_PENDING
		if (responseHeader.status == -40) {
			// The launch does not wait, so the item type is already changed before authentication
			// runs.
			jobScope.launch { LogInActivity.authenticateUser(context, {}) }
		}
	}
}
