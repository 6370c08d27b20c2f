/*
 * Forwards a click on the floating action button to the component as the action of the toolbar
 * button it was built with.
 */
package com.lanritec.mobileclient.web.layout.header

import android.view.View
import com.lanritec.mobileclient.sdk.components.ViewComponent

internal class FabClickListener(
    private val toolbarButton: ViewComponent.ToolbarConfig.ToolbarButton,
    private val fabController: FabController,
    private val component: ViewComponent
) : View.OnClickListener {
    override fun onClick(v: View?) {
        component.onAction(toolbarButton)
    }
}
