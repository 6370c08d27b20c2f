/*
 * Keeps a floating action button clear of snackbars. Every snackbar in the CoordinatorLayout is a
 * dependency, and whenever one moves, the button is shifted up by the snackbar's height minus the
 * snackbar's own translation. The button resets to 0 when the snackbar is removed.
 */
package com.lanritec.mobileclient.web.layout.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

class FloatingActionButtonBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<FloatingActionButton>(context, attrs) {
    override fun layoutDependsOn(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View)
            = dependency is Snackbar.SnackbarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View): Boolean {
        if (dependency !is Snackbar.SnackbarLayout) return false
        val prevTranslation = child.translationY
        // A 96 px snackbar that starts at translationY 96 leaves the button at 0; once the
        // snackbar settles at 0, the button sits at -96.
        child.translationY = dependency.translationY - dependency.height
        // This returns true only if the button actually moved, which tells CoordinatorLayout
        // whether the child changed.
        return prevTranslation != child.translationY
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View) {
        child.translationY = 0f
    }
}
