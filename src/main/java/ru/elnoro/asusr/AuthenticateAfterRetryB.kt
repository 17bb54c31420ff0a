package ru.elnoro.asusr

import android.content.Context

/** Re-authenticates the user after the server reports status -40. */
internal suspend fun authenticateAfterRetryB(context: Context) {
	// Same as authenticateAfterRetry but completes through AuthDoneB.
	LogInActivity.authenticateUser(context, AuthDoneB)
}
