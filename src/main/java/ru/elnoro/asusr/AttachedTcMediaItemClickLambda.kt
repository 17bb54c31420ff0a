/*
 * Calls the fragment's attachedTcMediaItemClick with the position stored at construction and
 * ignores the index it is invoked with.
 */
package ru.elnoro.asusr

class AttachedTcMediaItemClickLambda(private val todoFragment: TodoContentsFragment, private val position: Int) :
    ((Int) -> Unit) {
    override fun invoke(index: Int)
    {
        todoFragment.attachedTcMediaItemClick(position)
    }
}
