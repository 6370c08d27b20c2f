/*
 * Wraps a ViewComponent in a Fragment: newInstance stores the component, onCreateView returns the
 * component's existing view without inflating a layout, and onDestroyView lets the component tear
 * down before the fragment's view goes.
 */
package com.lanritec.mobileclient.web.layout.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanritec.mobileclient.sdk.components.ViewComponent

class ComponentFragment : Fragment() {
    /**
     * This lives only in memory, not in the fragment arguments, so a fragment rebuilt through the
     * no-argument constructor has no component and a null view.
     */
    private var viewComponent: ViewComponent? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = viewComponent?.view

    override fun onDestroyView() {
        viewComponent?.onDestroy()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(viewComponent: ViewComponent) =
                ComponentFragment().apply {
                    this.viewComponent = viewComponent
                }
    }
}
