package com.lanritec.mobileclient.web.search

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.search.data.local.LocalSearchIndex

class SearchLifecycleObserver : DefaultLifecycleObserver {
    override fun e(owner: LifecycleOwner) {
        super.e(owner)
    }

    /**
     * The offline client store is started here only without OIDC; with OIDC the login screen
     * starts it after sign-in, and the plain local index is used instead.
     */
    override fun f(owner: LifecycleOwner) {
        if (ContainerConfigManager.getContainerConfiguration().settings.offline.enabled &&
            !ContainerConfigManager.getContainerConfiguration().settings.oidcEnabled) {
            val store = ClientStoreManager.instance
            store.start()
        } else {
            LocalSearchIndex.initialize(owner.lifecycleScope)
        }
    }

    override fun m(owner: LifecycleOwner) {
        super.m(owner)
    }

    /**
     * Resets the shared index so a later owner does not reuse state bound to this destroyed
     * lifecycle scope.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        LocalSearchIndex.reset()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
