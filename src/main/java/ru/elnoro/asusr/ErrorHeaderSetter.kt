/*
 * Stores a status and detail text as a new header in a shared reference that the caller reads
 * afterwards.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

/** Sets the error response header. */
private class ErrorHeaderSetter(
	private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader>,
) : (Int, String) -> Unit {
	override fun invoke(status: Int, details: String) {
		// Overwrites any header already stored, so the last call wins.
		result.element = LogInActivity.ServerResponseHeader(status, details)
	}
}
