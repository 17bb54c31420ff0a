package ru.elnoro.asusr

import android.content.Intent
import android.view.View

class LogInActivityOnCreateNoSessionLambda(private val activity: LogInActivity) : (Unit) -> Unit{
    override fun invoke(unit: Unit) {
        if (LogInActivity.spCachedTodos.contains(LogInActivity.userLogin)) {
            LogInActivity.userFullName = LogInActivity.userLogin
            val goToMainActivity = Intent(activity, MainActivity::class.java)
            activity.todoIdFromIntent?.let { goToMainActivity.putExtra("todo_id", it) }
            activity.startActivity(goToMainActivity)
            activity.finish()
        } else {
            // Otherwise show the form in place of the waiting view.
            activity.binding.rlWaitingForResponseWrapper.visibility = View.GONE
            activity.binding.nsvContentWrapper.visibility = View.VISIBLE
            activity.initViews()
        }
    }
}
