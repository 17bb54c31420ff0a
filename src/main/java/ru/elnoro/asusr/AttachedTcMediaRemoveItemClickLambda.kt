/*
 * Calls the fragment's attachedTcMediaRemoveItemClick with the position stored at construction;
 * the index it is invoked with is ignored.
 */
package ru.elnoro.asusr

class AttachedTcMediaRemoveItemClickLambda(private val todoFragment: TodoContentsFragment, private val position: Int) :
    ((Int) -> Unit) {
    override fun invoke(index: Int)
    {
        todoFragment.attachedTcMediaRemoveItemClick(position)
    }
}
