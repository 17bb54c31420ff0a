package ru.elnoro.asusr

/** Forwards submit progress to the given handler. */
internal class SubmitProgressForwarder(
	private val onFileSubmitProgress: (Long, Long) -> Unit,
) : (Long, Long) -> Unit {
	override fun invoke(bytesRead: Long, totalBytes: Long) {
		// Arguments pass through unchanged, in bytesRead, totalBytes order.
		onFileSubmitProgress(bytesRead, totalBytes)
	}
}
