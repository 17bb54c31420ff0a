/*
 * Writes each reported compression progress value into the pbCompressingVideo bar; the dialog must
 * contain that view, or the non-null assertion throws.
 */
package ru.elnoro.asusr

import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

internal class TakePictureVideoProgress(
    private                val dlgCompressingVideo : AlertDialog
): (Int)->Unit
{
    override fun invoke(progress: Int) {
        dlgCompressingVideo
            .findViewById<ProgressBar>(R.id.pbCompressingVideo)!!
            .progress = progress
    }
}
