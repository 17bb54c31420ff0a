/*
 * Records a copy's outcome in shared refs, so a polling coroutine can read the result and any
 * error later.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

internal class CopyResultCallback(
    private val copied: Ref.BooleanRef,
    private val copyError: Ref.ObjectRef<Exception?>
) : Function2<Boolean, Exception?, Unit> {
    override fun invoke(receivedResult: Boolean, receivedException: Exception?) {
        copied.element = receivedResult
        copyError.element = receivedException
    }
}
