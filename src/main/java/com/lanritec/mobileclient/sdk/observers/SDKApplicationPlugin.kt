package com.lanritec.mobileclient.sdk.observers

import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore
import com.lanritec.mobileclient.sdk.utils.EventBus

/**
 * The central [AppPlugin] implementation
 * It is responsible for sdk-wide events tracking, lifecycle observer dispatching
 * and exposed declarations list construction
 */
class SDKApplicationPlugin : AppPlugin() {

    /**
     * : internal API only
     */
    override fun onStart(owner: LifecycleOwner) {
        EventBus.dispatch(ForegroundEvent())
    }

    /**
     * : internal API only
     */
    override fun onStop(owner: LifecycleOwner) {
        EventBus.dispatch(BackgroundEvent())
    }

    /**
     * : internal API only
     */
    override fun onCreate(owner: LifecycleOwner) {
        // The observer is only added to the registry here; it gets events once the registry
        // attaches its observers to a lifecycle.
        pegaCore.lifecycleObservers.addObserver(PegaLifecycleObserver())
        // The SDK's own declarations join the same source list that plugin-added declarations use.
        addDeclarationSet(ExposedDeclarationsSupplier)
    }
}
