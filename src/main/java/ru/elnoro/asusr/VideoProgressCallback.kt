/*
 * Moves the compression dialog's progress bar to each reported value; the bar must exist in the
 * dialog's view, or the !! throws.
 */
package ru.elnoro.asusr

import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

internal class VideoProgressCallback(private val dlgCompressingVideo: AlertDialog) :
    Function1<Int, Unit> {
    override fun invoke(receivedIntResult: Int) {
        dlgCompressingVideo
            .findViewById<ProgressBar>(R.id.pbCompressingVideo)!!
            .apply {
                setProgress(receivedIntResult)
            }
    }
}
