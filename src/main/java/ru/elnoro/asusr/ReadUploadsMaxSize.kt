package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Reads the maximum upload size from the response payload. */
internal class ReadUploadsMaxSize(
	private val uploadsMaxSize: Ref.LongRef,
	private val responsePayload: JSONObject,
) : (Unit) -> Unit {
	override fun invoke(unit: Unit) {
		// getLong throws JSONException if the key is missing or not numeric.
		uploadsMaxSize.element = responsePayload.getLong("uploads_max_size")
	}
}
