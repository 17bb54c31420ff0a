/*
 * Dialog button handler that closes the dialog and opens the server download address for the APK
 * named in the payload's "apk_name" field in a viewing app.
 */
package ru.elnoro.asusr

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import org.json.JSONObject

internal class ApkDownloadAction(private val todosFragment: TodosFragment, private val responsePayload: JSONObject) : ((DialogInterface, Int) -> Unit) {
    override fun invoke(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
        todosFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://todo-server.example/android/repository/${responsePayload.getString("apk_name")}")))

    }
}
