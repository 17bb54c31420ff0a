/*
 * Stores a transfer callback's success flag in a shared boolean reference and ignores the
 * exception.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

class MediaUriFileMovedCallback(private val fileMoved: Ref.BooleanRef): (Boolean, Exception?) -> Unit {
    override fun invoke(isSuccess: Boolean, exception: Exception?) {
        fileMoved.element = isSuccess
    }
}
