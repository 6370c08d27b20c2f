/*
 * Builds a new BundleLoader on each call from the given progress tracker and response processor;
 * the loader injects its own storage and asset dependencies when it is constructed.
 */
package com.lanritec.mobile.offline.clientstore.control.bundling

import com.lanritec.mobile.offline.clientstore.control.progress.ProgressTracker
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessor

class BundleLoaderFactory {

    fun createLoader(progressTracker: ProgressTracker, responseProcessor: ResponseProcessor): BundleLoader {
        return BundleLoader(progressTracker, responseProcessor)
    }
}
