/*
 * Keeps per-AppBarLayout state in view tags: the layout resource last inflated into the header,
 * which reads as LayoutRes.defaultHeader when no tag is set, and a flag marking the first change
 * after a header transition.
 */
package com.lanritec.mobileclient.web.layout.header

import android.view.View
import androidx.core.view.children
import com.google.android.material.appbar.AppBarLayout
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.LayoutRes

internal fun getHeaderHeight(layout: AppBarLayout): Int {
  return getStoredHeaderHeight(layout)
}

internal fun getContentView(layout: AppBarLayout): View? {
  return findFirstChildView(layout)
}

internal fun setHeaderHeight(layout: AppBarLayout, layoutRes: Int) {
  storeHeaderHeight(layout, layoutRes)
}

private fun getStoredHeaderHeight(layout: AppBarLayout): Int {
    return (layout.getTag(IdRes.headerLayoutTag) as? Int) ?: LayoutRes.defaultHeader
}

internal fun isFirstChangeAfterTransition(layout: AppBarLayout): Boolean {
  // Compares with true, so an unset (null) tag reads as false.
  return layout.getTag(IdRes.firstChangeAfterTransitionTag) == true
}

private fun findFirstChildView(layout: AppBarLayout): View? {
  // The header content is taken to be the first child of the AppBarLayout; null when it has no
  // children.
  return layout.children.firstOrNull()
}

private fun storeHeaderHeight(layout: AppBarLayout, layoutRes: Int) {
  layout.setTag(IdRes.headerLayoutTag, layoutRes)
}

internal fun setFirstChangeAfterTransition(layout: AppBarLayout, value: Boolean) {
  layout.setTag(IdRes.firstChangeAfterTransitionTag, value)
}
