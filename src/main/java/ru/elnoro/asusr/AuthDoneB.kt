package ru.elnoro.asusr

/** No-op completion for authentication retry. */
internal object AuthDoneB : (Unit) -> Unit {
	/**
	 * Same no-op completion as AuthDone, used by authenticateAfterRetryB.
	 */
	override fun invoke(unit: Unit) {}
}
