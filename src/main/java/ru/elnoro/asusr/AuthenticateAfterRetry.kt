package ru.elnoro.asusr

import android.content.Context

/** Re-authenticates the user after the server reports status -40. */
internal suspend fun authenticateAfterRetry(context: Context) {
	// Completion goes to the shared AuthDone object, which ignores it.
	LogInActivity.authenticateUser(context, AuthDone)
}
