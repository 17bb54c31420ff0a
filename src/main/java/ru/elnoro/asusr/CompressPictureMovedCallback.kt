/*
 * Copies the moved flag into a shared BooleanRef that the caller can read afterwards; the
 * exception argument is discarded.
 */
package ru.elnoro.asusr

import kotlin.jvm.internal.Ref

class CompressPictureMovedCallback(private val pictureMoved: Ref.BooleanRef) : ((Boolean, Exception?) -> Unit) {
    override fun invoke(moved: Boolean, e: Exception?)
    {
        pictureMoved.element = moved
    }
}
