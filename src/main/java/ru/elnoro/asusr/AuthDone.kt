package ru.elnoro.asusr

/** No-op completion for authentication retry. */
internal object AuthDone : (Unit) -> Unit {
	/**
	 * Passed as the completion callback; the authentication result is ignored.
	 */
	override fun invoke(unit: Unit) {}
}
