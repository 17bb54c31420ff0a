/*
 * Passes each picked item to makeResolverQuery with its 1-based position and the total, then
 * clears the pending button state.
 */
package ru.elnoro.asusr

import androidx.activity.result.ActivityResult

internal class PickPictureResultCoroutine(
    private val fragment: TodoContentsFragment,
    private val activityResult: ActivityResult
) {
    suspend operator fun invoke() {
        val contentResolver = fragment.parentActivity.applicationContext.contentResolver

        // With no clipData the single pick is in data and is sent as 1 of 1; otherwise three
        // picked items give calls with 1/3, 2/3 and 3/3.
        if (activityResult.data!!.clipData == null) {
            fragment.makeResolverQuery(
                activityResult.data!!.data!!,
                contentResolver,
                1,
                1
            )
        }
        else {
            for (i in 0 until activityResult.data!!.clipData!!.itemCount) {
                val clipData = activityResult.data!!.clipData!!.getItemAt(i)
                val uri = clipData.uri!!
                fragment.makeResolverQuery(uri, contentResolver, i + 1,
                    activityResult.data!!.clipData!!.itemCount
                )
            }
        }

        // Cleared only after all queries, so the next pick or capture starts with no pending
        // button.
        fragment.newMediaName = null
        fragment.pictureButtonId = null
        fragment.pictureButtonType = null
    }
}
