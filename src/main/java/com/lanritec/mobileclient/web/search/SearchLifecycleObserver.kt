/*
 * Ties search data setup to an owner's lifecycle. onCreate either starts the offline client store
 * or prepares the local search index in the owner's lifecycleScope. onDestroy releases the index.
 * The other callbacks only delegate to super.
 */
package com.lanritec.mobileclient.web.search

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.search.data.local.LocalSearchIndex

class SearchLifecycleObserver : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Both flags must be true to start the store. With offline enabled but anonymous access
        // off, for example, the local index is prepared instead.
        if (ContainerConfigManager.getContainerConfiguration().offline.enabled &&
            ContainerConfigManager.getContainerConfiguration().authentication.anonymousAccess) {
            val store = ClientStoreManager.getInstance()
            store.start()
        } else {
            LocalSearchIndex.prepare(owner.lifecycleScope)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Release runs whichever branch onCreate took.
        LocalSearchIndex.release()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
