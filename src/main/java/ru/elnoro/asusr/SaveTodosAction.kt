/*
 * Shows the "user_todos" array from the response and caches it as a JSON string in preferences
 * under the current login, where RefreshTodosAction reads it back.
 */
package ru.elnoro.asusr

import org.json.JSONObject

internal class SaveTodosAction(private val todosFragment: TodosFragment, val responsePayload: JSONObject) : ((Unit) -> Unit) {
    override fun invoke(it: Unit) {
        todosFragment.displayTodoItems(responsePayload.getJSONArray("user_todos"))
        with (LogInActivity.spCachedTodos.edit()) {
            putString(LogInActivity.userLogin, responsePayload.getJSONArray("user_todos").toString())
            apply()
        }
    }
}
