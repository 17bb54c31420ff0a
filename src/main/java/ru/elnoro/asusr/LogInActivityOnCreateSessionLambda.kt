package ru.elnoro.asusr

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class LogInActivityOnCreateSessionLambda(private val responsePayload: JSONObject, private val activity: LogInActivity) : (Unit) -> Unit{
    override fun invoke(unit: Unit) {
        // Reads the flag the response callback copied on status 0. An invalid session reopens the
        // form in a new coroutine.
        if (responsePayload.getBoolean("session_valid")) {
            LogInActivity.userFullName = responsePayload.getString("fio")
            val goToMainActivity = Intent(activity, MainActivity::class.java)
            activity.todoIdFromIntent?.let { goToMainActivity.putExtra("todo_id", it) }
            activity.startActivity(goToMainActivity)
            activity.finish()
        } else {
            activity.lifecycleScope.launch { LogInActivitySessionLaunch(activity).invoke() }
        }
    }
}
