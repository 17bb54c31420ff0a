/*
 * Action that hides the fragment's waiting overlay by setting its wrapper view to GONE.
 */
package ru.elnoro.asusr

import android.view.View

internal class LogOutHideWaitingAction(private val todosFragment: TodosFragment) : ((Unit) -> Unit) {
    override fun invoke(it: Unit) {
        todosFragment.binding.rlWaitingForResponseWrapper.visibility = View.GONE
    }
}
