/*
 * Handles a failed response for one media item: it clears the shared upload limit, moves the item
 * back to the pending type and, only for status -40, starts re-authentication in the background.
 */
package ru.elnoro.asusr

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import ru.elnoro.adapters.RemoteTcMediaAdapter

/** Resets the maximum upload size, marks the item as type 1 and re-authenticates on status -40. */
internal class ResetMaxSizeAndAuth(
	private val uploadsMaxSize: Ref.LongRef,
	private val mediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem,
	private val responseHeader: LogInActivity.ServerResponseHeader,
	private val jobScope: CoroutineScope,
	private val context: Context,
) : (Unit) -> Unit {
	override fun invoke(unit: Unit) {
		uploadsMaxSize.element = -1L
		mediaItem.itemType = RemoteTcMediaAdapter.IT_SUBMIT_PENDING
		if (responseHeader.status == -40) {
			// The launch does not wait, so invoke returns before authentication finishes; any
			// other status only resets the limit and item type.
			jobScope.launch { authenticateAfterRetry(context) }
		}
	}
}
