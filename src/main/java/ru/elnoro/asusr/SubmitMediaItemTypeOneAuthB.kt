/*
 * Performs the same pending reset as SubmitMediaItemTypeOneAuth, but re-authentication goes
 * through authenticateAfterRetryB, whose completion is AuthDoneB.
 */
package ru.elnoro.asusr

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elnoro.adapters.RemoteTcMediaAdapter

/** Marks the item as type 1 and re-authenticates when the server reports status -40. */
private class SubmitMediaItemTypeOneAuthB(
	private val mediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem,
	private val responseHeader: LogInActivity.ServerResponseHeader,
	private val jobScope: CoroutineScope,
	private val context: Context,
) : (Unit) -> Unit {
	override fun invoke(unit: Unit) {
		mediaItem.itemType = RemoteTcMediaAdapter.IT_SUBMIT_PENDING
		// Any status other than -40 only changes the item type and launches nothing.
		if (responseHeader.status == -40) {
			// jobScope.launch returns at once, and authentication finishes later within that
			// scope.
			jobScope.launch { authenticateAfterRetryB(context) }
		}
	}
}
