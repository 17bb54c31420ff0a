package ru.elnoro.asusr

/** Forwards upload progress to the given handler. */
private class ProgressForwarder(
	private val onProgress: (Long, Long) -> Unit,
) : (Long, Long) -> Unit {
	override fun invoke(bytesRead: Long, contentLength: Long) {
		onProgress(bytesRead, contentLength)
	}
}
