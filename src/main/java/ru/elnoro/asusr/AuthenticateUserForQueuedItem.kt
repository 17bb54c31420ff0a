/*
 * Calls authenticateUser on LogInActivity's companion with a callback that ignores its result.
 */
package ru.elnoro.asusr

import android.content.Context

suspend fun authenticateUserForQueuedItem(context: Context) {
    LogInActivity.Companion.authenticateUser(context, SubmitQueuedItemAuthUnitCallback)
}
