/*
 * Sends the log-out request, then passes its response header to LogInActivity's shared handler
 * with the done action and the overlay-hiding action.
 */
package ru.elnoro.asusr

internal suspend fun logOutFromOptionsMenu(todosFragment: TodosFragment) {
    val serverResponseHeader = todosFragment.logOutRequest(LogInActivity.cookies)
    LogInActivity.processServerResponseHeader(todosFragment.requireContext(), serverResponseHeader, LogOutDoneAction(todosFragment), LogOutHideWaitingAction(todosFragment))
}
