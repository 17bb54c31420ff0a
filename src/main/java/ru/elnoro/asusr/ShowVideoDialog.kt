/*
 * Shows the video compression dialog when invoked; the argument is ignored.
 */
package ru.elnoro.asusr

import androidx.appcompat.app.AlertDialog

internal class ShowVideoDialog(private val dlgCompressingVideo: AlertDialog) : Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        dlgCompressingVideo.show()
    }
}
