package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

/** Sets the result response header unless one is already set. */
internal class ResultHeaderSetter(
	private val result: Ref.ObjectRef<LogInActivity.ServerResponseHeader>,
) : (Boolean, Exception?) -> Unit {
	override fun invoke(success: Boolean, exception: Exception?) {
		// A header already stored wins, so this only fills in when none was set.
		if (result.element != null) return

		val status = if (success) 0 else -1000
		val message = if (success) "" else exception?.message.orEmpty()
		result.element = LogInActivity.ServerResponseHeader(status, message)
	}
}
