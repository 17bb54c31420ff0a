/*
 * Hides the waiting overlay and shows the contents list only when it has items; with no items the
 * list's visibility is left unchanged.
 */
package ru.elnoro.asusr

import android.view.View

internal class OnResumeHideWaitingCallback(private val fragment: TodoContentsFragment) :
    Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        fragment.binding.rlWaitingForResponseWrapper.visibility = View.GONE
        if (fragment.todoContentItems.isNotEmpty()) {
            fragment.binding.rvTodoContents.visibility = View.VISIBLE
        }
    }
}
