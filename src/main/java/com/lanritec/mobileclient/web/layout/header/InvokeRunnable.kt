/*
 * Adapts a Kotlin function to Runnable so it can be posted to a view.
 */
package com.lanritec.mobileclient.web.layout.header

internal class InvokeRunnable(private val function: () -> Unit) : Runnable {

  override fun run() {
    function()
  }
}
