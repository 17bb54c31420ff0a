/*
 * Passes the stored item position and the clicked media index to the fragment's
 * remoteTcMediaItemClick.
 */
package ru.elnoro.asusr

class RemoteTcMediaItemClickLambda(private val todoFragment: TodoContentsFragment, private val tciPosition: Int) :
    ((Int) -> Unit) {
    override fun invoke(index: Int)
    {
        todoFragment.remoteTcMediaItemClick(tciPosition, index)
    }
}
