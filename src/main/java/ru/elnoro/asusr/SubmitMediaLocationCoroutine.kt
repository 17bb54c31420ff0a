/*
 * Opens the private preferences file named by a string resource, then passes it with the indexed
 * media item to UploaderService.submitMediaLocation.
 */
package ru.elnoro.asusr

import android.content.Context

/** Helper for submitting media location info in coroutine scope. */
internal suspend fun submitMediaLocationCoroutine(
	service: UploaderService,
	context: Context,
	copyOfSubmittedItem: UploaderService.QueuedTodoContentItem,
	mediaItemIndex: Int,
) {
	val prefs = service.getSharedPreferences(
		service.getString(R.string.fk_media_locations_log),
		Context.MODE_PRIVATE
	)
	// remoteTcMediaItems must be non-null and mediaItemIndex must be in range; otherwise this
	// throws before anything is submitted.
	UploaderService.submitMediaLocation(
		copyOfSubmittedItem,
		copyOfSubmittedItem.remoteTcMediaItems!![mediaItemIndex],
		context,
		prefs
	)
}
