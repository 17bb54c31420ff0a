package ru.elnoro.asusr

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.adapters.TodosAdapter

class TodoStatusClickTask(
    private val fragment: TodoContentsFragment,
    private val todoButton: TodosAdapter.TodoButton) {
    suspend operator fun invoke() {
        // The request task fills this only when the server status is 0, so the handlers below read
        // it only on that path.
        val hrpResponse = JSONObject()

        val hrpRequest = JSONObject()
        hrpRequest.put("todo_id", MainActivity.todosFragment.todoItems[fragment.todoPosition].todoId)
        hrpRequest.put("button_id", todoButton.buttonId)

        val ssrVal = TodoStatusRequestTask(fragment, LogInActivity.cookies, hrpRequest, hrpResponse)()

        LogInActivity.processServerResponseHeader(fragment.requireContext(), ssrVal,{
            val updateState = hrpResponse.getJSONObject("update_state")
            // The colour is used only if it is present, not null and not empty; in every other
            // case null is passed to the new item.
            val tcItemBackColor = if (updateState.getJSONObject("state_message").has("background_color")
                    && !updateState.getJSONObject("state_message").isNull("background_color")
                    && updateState.getJSONObject("state_message").getString("background_color").isNotEmpty()) {
                updateState.getJSONObject("state_message").getString("background_color")
            } else {
                null
            }
            fragment.todoContentItems.add(TodoContentsAdapter.TodoContentItem(
                null,
                null,
                updateState.getJSONObject("state_message").getString("text"),
                updateState.getJSONObject("state_message").getString("posted_at"),
                TodoContentsAdapter.IT_SUBMITTED,
                tcItemBackColor)
            )

            // The new message was added at the end, so with 4 items already there its index is 4
            // (new size 5 minus 1).
            val tcItemsInsPosition = fragment.todoContentItems.size - 1
            fragment.todoContentsAdapter?.notifyItemInserted(tcItemsInsPosition)
            fragment.lifecycleScope.launch {
                efabScrollToPosition(fragment, tcItemsInsPosition)
            }
            // After a failed update the user can choose a status again, so the controls are turned
            // back on; the fetch below runs only on success.
            if (!updateState.getBoolean("successful")) {
                fragment.efabStatusMenu?.isEnabled = true
                fragment.mmiStatusMenu?.isEnabled = true
                fragment.bAttachTcMedia.isEnabled = true
                fragment.mainMenu?.let { fragment.onPrepareOptionsMenu(it) }
                return@processServerResponseHeader
            }

            fragment.lifecycleScope.launch {
                efabFetchTodoContents(fragment)
            }
        }, {
            fragment.efabStatusMenu?.isEnabled = true
            fragment.mmiStatusMenu?.isEnabled = true
            fragment.bAttachTcMedia.isEnabled = true
        }, showErrorMessage = false)
    }
}
