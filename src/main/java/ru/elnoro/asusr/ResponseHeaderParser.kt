/*
 * Copies a JSON header's status and message fields into a new header stored in the shared
 * reference.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Parses the server response header. */
private class ResponseHeaderParser(
	private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader>,
) : (JSONObject, JSONObject) -> Unit {
	override fun invoke(responseHeader: JSONObject, response: JSONObject) {
		// getInt and getString throw JSONException when a field is missing or of the wrong type,
		// leaving the reference unchanged.
		val status = responseHeader.getInt("status")
		val message = responseHeader.getString("message")
		result.element = LogInActivity.ServerResponseHeader(status, message)
	}
}
