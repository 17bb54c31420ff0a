/*
 * Compares the server's "app_version" with the built-in "1.0.0". When they differ it offers the
 * APK download in a dialog, and in either case it marks the version as checked.
 */
package ru.elnoro.asusr

import org.json.JSONObject

import ru.elnoro.message.CustomMessage

internal class NewVersionCheckAction(private val responsePayload: JSONObject, private val todosFragment: TodosFragment) : ((Unit) -> Unit) {
    override fun invoke(it: Unit) {
        // The strings are only tested for equality, so an older server version such as "0.9.0"
        // also triggers the offer.
        if (responsePayload.getString("app_version") != "1.0.0")
            CustomMessage(todosFragment.requireContext(), android.R.drawable.ic_dialog_info, todosFragment.getString(ru.elnoro.message.R.string.mt_question),
                todosFragment.getString(ru.elnoro.message.R.string.msg_new_version_available, responsePayload.getString("app_version"), "1.0.0"),
                null, null, null, ApkDownloadAction(todosFragment, responsePayload)).show()
        todosFragment.newVersionChecked = true
    }
}
