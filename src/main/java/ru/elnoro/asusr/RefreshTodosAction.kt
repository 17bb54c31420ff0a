package ru.elnoro.asusr

import android.view.View

import org.json.JSONArray

internal class RefreshTodosAction(private val todosFragment: TodosFragment) : ((Unit) -> Unit) {
    override fun invoke(it: Unit) {
        todosFragment.binding.rlWaitingForResponseWrapper.visibility = View.GONE
        // Shows only the cached list for this login; with no cache the display stays unchanged.
        if (LogInActivity.spCachedTodos.contains(LogInActivity.userLogin))
            todosFragment.displayTodoItems(JSONArray(LogInActivity.spCachedTodos.getString(LogInActivity.userLogin, "[]")))
    }
}
