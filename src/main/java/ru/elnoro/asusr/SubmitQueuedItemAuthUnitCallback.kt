/*
 * A no-op callback handed to authenticateUser, which discards the Unit result.
 */
package ru.elnoro.asusr

object SubmitQueuedItemAuthUnitCallback : (Unit) -> Unit {
    override fun invoke(result: Unit) {}
}
