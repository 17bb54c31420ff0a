/*
 * Calls the fragment's queuedTciStatusChanged with the item captured at construction; the item
 * passed to invoke is ignored.
 */
package ru.elnoro.asusr

class QueuedTciStatusChangedLambda(private val todoFragment: TodoContentsFragment, private val submittingItem: UploaderService.QueuedTodoContentItem) :
    ((UploaderService.QueuedTodoContentItem) -> Unit) {
    override fun invoke(item: UploaderService.QueuedTodoContentItem)
    {
        todoFragment.queuedTciStatusChanged(submittingItem)
    }
}
