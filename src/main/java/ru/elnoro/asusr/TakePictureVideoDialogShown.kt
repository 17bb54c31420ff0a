/*
 * Callback that shows the video-compression dialog whenever it is invoked.
 */
package ru.elnoro.asusr

import androidx.appcompat.app.AlertDialog

internal class TakePictureVideoDialogShown(
    private val dlgCompressingVideo : AlertDialog
): (Unit)->Unit
{
    override fun invoke(it: Unit) {
        dlgCompressingVideo.show()
    }
}
