package com.lanritec.mobileclient.lib.login

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.lanritec.mobileclient.lib.R

// Helpers for accessing login screen views and managing their visibility.

// General properties

val ViewGroup.loginButton: Button
  get() = findLoginButton()

/**
 * Each access runs findViewById again; nothing is cached.
 */
val ViewGroup.loginMessage: TextView
  get() = findMessageView()

/**
 * Returns a platform type, so a layout lacking the id fails only when a member is used.
 */
val ViewGroup.loginProgressBar: ProgressBar
  get() = findProgressBar()

/**
 * True only for VISIBLE; INVISIBLE and GONE both count as not visible.
 */
val View.visible: Boolean
  get() = isVisible()

/**
 * Hiding uses INVISIBLE, never GONE, so hidden views still take up layout space.
 */
fun View.setVisible(value: Boolean) {
  setViewVisible(value)
}

// Internal methods

/**
 * Finds the login button in the view hierarchy.
 */
private fun ViewGroup.findLoginButton(): Button {
  return findViewById(R.id.login_button)
}

/**
 * Finds the login message view (TextView) in the view hierarchy.
 */
private fun ViewGroup.findMessageView(): TextView {
  return findViewById(R.id.login_message)
}

/**
 * Finds the progress bar in the view hierarchy.
 */
private fun ViewGroup.findProgressBar(): ProgressBar {
  return findViewById(R.id.login_progress_bar)
}

/**
 * Checks if a view is currently visible.
 */
private fun View.isVisible(): Boolean {
  return visibility == View.VISIBLE
}

/**
 * Shows the view, or makes it invisible.
 *
 * @param value Whether the view should be visible
 */
private fun View.setViewVisible(value: Boolean) {
  // Only writes visibility when it changes; a GONE view counts as not visible and is shown by
  // value true.
  if (value && !visible) {
    visibility = View.VISIBLE
  }
  // A GONE view is left GONE when hidden, because it already counts as not visible.
  if (!value && visible) {
    visibility = View.INVISIBLE
  }
}
