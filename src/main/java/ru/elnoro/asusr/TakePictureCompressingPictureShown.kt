/*
 * Callback that shows the picture-compression dialog whenever it is invoked.
 */
package ru.elnoro.asusr

import androidx.appcompat.app.AlertDialog

internal class TakePictureCompressingPictureShown(
    private val dlgCompressingPicture : AlertDialog
): (Unit)->Unit
{
    override fun invoke(it: Unit) {
        dlgCompressingPicture.show()
    }
}
