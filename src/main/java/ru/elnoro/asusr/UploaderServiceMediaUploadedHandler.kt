/*
 * Callback run after a media upload response, marking the media item submitted only when the
 * response's is_uploaded flag is true.
 */
package ru.elnoro.asusr

import org.json.JSONObject
import ru.elnoro.adapters.RemoteTcMediaAdapter

internal class UploaderServiceMediaUploadedHandler(
    private val responsePayload0: JSONObject,
    private val mediaItem: RemoteTcMediaAdapter.RemoteTcMediaItem
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        if (responsePayload0.getBoolean("is_uploaded")) {
            mediaItem.itemType = RemoteTcMediaAdapter.IT_SUBMITTED
        }
    }
}
