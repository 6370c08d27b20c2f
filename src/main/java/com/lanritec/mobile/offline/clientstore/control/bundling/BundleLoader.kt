/*
 * Loads a prebuilt data bundle from the app assets into client storage, using the response
 * processor to parse it the way it parses a server response. startBundling first checks that the
 * stored access group matches the bundled one and looks at the stored initialization state.
 * runBundling then moves the state to BUNDLE_EXISTS and on to BUNDLE_PROCESSED. If processing
 * fails, it rejects the soft transaction and records BUNDLE_CORRUPTED instead.
 */
package com.lanritec.mobile.offline.clientstore.control.bundling

import android.content.res.AssetManager
import com.lanritec.mobile.offline.clientstore.IdGenerator
import com.lanritec.mobile.offline.clientstore.InitializationState
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressPhase
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressTracker
import com.lanritec.mobile.offline.clientstore.control.response.ProcessContext
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessor
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage
import com.lanritec.mobile.offline.clientstore.storage.StorageException
import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException
import com.lanritec.mobile.offline.clientstore.response.BufferedChunkReader
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.storage.PreferencesStore
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Date
import javax.inject.Inject

@Suppress("UNUSED", "UNUSED_VARIABLE", "UNUSED_PARAMETER")
class BundleLoader(private val progressTracker: ProgressTracker, private val responseProcessor: ResponseProcessor) {
    @Inject lateinit var storageService: ClientStorage
    @Inject lateinit var corePrefs: PreferencesStore
    @Inject lateinit var bundleAccessGroup: String
    @Inject lateinit var assetManager: AssetManager

    init {
        ClientStoreHolder.component.injectQueueTask(this)
    }

    private fun isAccessGroupMatching(): Boolean {
        // A null stored group and a mismatched one both return false; only an exact string match
        // lets bundling go ahead.
        val userAccessGroup = corePrefs.getString("access_group_name")
        if (userAccessGroup == null) {
            Logger.debug(TAG, "User or bundled Access Group not set.")
            return false
        }

        if (userAccessGroup != bundleAccessGroup) {
            Logger.warning(TAG, "User and bundled Access Group do not match. Not starting bundling.")
            return false
        }

        return true
    }

    private fun openBundle(): InputStream? {
        var stream: InputStream? = null
        try {
            stream = assetManager.open(BUNDLE_FILE_NAME)
        } catch (e: IOException) {
            Logger.warning(TAG, "Bundle file $BUNDLE_FILE_NAME does not exist.")
        }

        return stream
    }

    @Throws(ClientStoreException::class)
    private fun processBundle(stream: InputStream) {
        // The bundle is read as UTF-8 text and processed with the current sync status, in the same
        // ProcessContext shape a network response gets.
        val reader = BufferedChunkReader(stream, Charset.forName("UTF-8"))
        val syncInfo = storageService.syncStatus
        val processContext = ProcessContext(reader, syncInfo)
        responseProcessor.processResponse(processContext)
    }

    @Throws(StorageException::class)
    private fun runBundling() {
        openBundle()?.use { stream ->
            storageService.setInitializationState(InitializationState.BUNDLE_EXISTS)
            progressTracker.setPhase(ProgressPhase.DEBUNDLING_STARTED)
            try {
                storageService.promoteInstallationRow()
                // The installation row is promoted and a fresh synchronization id, stamped with
                // the current epoch milliseconds, is stored before any bundle content is
                // processed.
                val sync = IdGenerator().generateSynchronizationId()
                val ts: Long = Date().time
                storageService.updateSynchronizationId(sync, ts)
                processBundle(stream)
                storageService.setInitializationState(InitializationState.BUNDLE_PROCESSED)
                progressTracker.setPhase(ProgressPhase.DEBUNDLING_COMPLETED)
            } catch (e: ClientStoreException) {
                // Only ClientStoreException is caught; a StorageException from the state updates
                // still propagates to the caller.
                storageService.rejectSoftTransaction()
                storageService.setInitializationState(InitializationState.BUNDLE_CORRUPTED)
                Logger.error(TAG, "Starting bundling failed. Falling back to data synchronization", e)
            }
        }
    }

    @Throws(StorageException::class)
    fun startBundling() {
        if (!isAccessGroupMatching()) {
            return
        }

        // A null state means bundling never ran, so it goes straight to runBundling. BUNDLE_EXISTS
        // means an earlier run stopped partway, so its partial soft transaction is rejected first.
        // Any other state returns without loading.
        val initState = storageService.initializationState
        if (initState != null) {
            if (initState != InitializationState.BUNDLE_EXISTS) {
                return
            }
            storageService.rejectSoftTransaction()
        }

        runBundling()
    }

    companion object {
        private const val TAG = "Bundling"
        private const val BUNDLE_FILE_NAME = "AccessGroupBundle.txt"
    }
}
