/*
 * Shows the picture compression dialog when invoked; the Unit argument is ignored.
 */
package ru.elnoro.asusr

import androidx.appcompat.app.AlertDialog

internal class ShowPictureDialog(private val dlgCompressingPicture: AlertDialog) :
    Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        dlgCompressingPicture.show()
    }
}
