/*
 * Authenticates the user through LogInActivity and ignores success through a no-op handler.
 */
package ru.elnoro.asusr

import android.content.Context

internal suspend fun authenticateUpload(context: Context) {
    LogInActivity.authenticateUser(context, UploaderServiceAuthSuccessHandler)
}
