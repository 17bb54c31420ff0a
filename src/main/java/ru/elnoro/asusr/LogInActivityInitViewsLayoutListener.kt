/*
 * Adjusts the login content once, after the first layout. If the content's top sits above the
 * toolbar's bottom, it gets full-width, wrap-content params with 40 dp side margins and no
 * gravity.
 */
package ru.elnoro.asusr

import android.util.TypedValue
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class LogInActivityInitViewsLayoutListener(private val activity: LogInActivity) : ViewTreeObserver.OnGlobalLayoutListener{
    override fun onGlobalLayout() {
        if (activity.distanceBetweenToolbarAndContent < 0) {
            activity.binding.llContent.layoutParams =
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    val horizontalMargin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 40F, activity.resources.displayMetrics).toInt()
                    setMargins(horizontalMargin, 0, horizontalMargin, 0)
                }
        }
        // Unregistering here, even when nothing changed, makes this a one-time check.
        activity.binding.clLogInActivity.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
