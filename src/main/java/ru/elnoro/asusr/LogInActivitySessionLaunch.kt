package ru.elnoro.asusr

import android.view.View

class LogInActivitySessionLaunch(private val activity: LogInActivity) {
    // Shows the login form when the saved session is no longer valid
    suspend operator fun invoke() {
        // Swap the waiting view for the form, then build the form's views.
        activity.binding.rlWaitingForResponseWrapper.visibility = View.GONE
        activity.binding.nsvContentWrapper.visibility = View.VISIBLE
        activity.initViews()
    }
}
