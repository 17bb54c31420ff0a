/*
 * Collapses the header with animation, waits 50 ms, then scrolls the contents list to
 * newItemPosition.
 */
package ru.elnoro.asusr

import kotlinx.coroutines.delay

suspend fun efabScrollToPosition(todoFragment: TodoContentsFragment, newItemPosition: Int)
{
    todoFragment.parentActivity.ablHeader.setExpanded(false, true)
    delay(50L)
    todoFragment.binding.rvTodoContents.scrollToPosition(newItemPosition)
}
