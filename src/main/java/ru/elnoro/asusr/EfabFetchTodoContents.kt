package ru.elnoro.asusr

import org.json.JSONObject

suspend fun efabFetchTodoContents(todoFragment: TodoContentsFragment)
{
    // Filled by getTodoContents and read only inside the success handler.
    val responsePayload = JSONObject()
    // Both outcomes re-enable media attaching and refresh the options menu. Only success sets
    // buttons, and only failure re-enables the status menus.
    todoFragment.getTodoContents(
        LogInActivity.cookies,
        JSONObject().apply {
            put("user_login", LogInActivity.userLogin!!)
            put(
                "todo_id",
                MainActivity.todosFragment.todoItems[todoFragment.todoPosition].todoId
            )
        },
        responsePayload
    ).let { responseHeader ->
        LogInActivity.processServerResponseHeader(
            context = todoFragment.requireContext(),
            responseHeader,
            onSuccessCallback =
            {
                if (responsePayload.getJSONObject("todo_buttons").length() > 0)
                    todoFragment.setTodoButtons(responsePayload.getJSONObject("todo_buttons"))
                todoFragment.setPictureButtons(responsePayload.getJSONArray("picture_buttons"))
                todoFragment.bAttachTcMedia.isEnabled = true
                if (todoFragment.mainMenu != null) todoFragment.onPrepareOptionsMenu(
                    todoFragment.mainMenu!!
                )
            },
            onFailCallback =
            {
                todoFragment.efabStatusMenu?.isEnabled = true
                todoFragment.mmiStatusMenu?.isEnabled = true
                todoFragment.bAttachTcMedia.isEnabled = true
                if (todoFragment.mainMenu != null) todoFragment.onPrepareOptionsMenu(
                    todoFragment.mainMenu!!
                )
            },
            showErrorMessage = true
        )
    }
}
