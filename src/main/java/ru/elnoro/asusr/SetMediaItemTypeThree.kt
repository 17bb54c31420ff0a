package ru.elnoro.asusr

import ru.elnoro.adapters.RemoteTcMediaAdapter

/** Marks the media item as type 3. */
internal class SetMediaItemTypeThree(
	private val mediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem,
) : (Unit) -> Unit {
	override fun invoke(unit: Unit) {
		// Unconditional: no status check or re-authentication, unlike the type 1 handlers.
		mediaItem.itemType = RemoteTcMediaAdapter.IT_SUBMITTED
	}
}
