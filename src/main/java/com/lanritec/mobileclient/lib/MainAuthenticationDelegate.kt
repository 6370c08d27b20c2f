/*
 * Handles authentication results for the main activity. On success, it compares the user's subject
 * claim with the one saved under "subject_key". If they differ, a dialog lets the user either wipe
 * all local app data and continue, or cancel. On an error without an exception, a dialog asks for
 * confirmation. Every path ends by calling the completion callback with true or false, either
 * directly or from a dialog button.
 */
package com.lanritec.mobileclient.lib

import android.app.Activity
import android.content.DialogInterface
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.AuthResultCallback
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.oidc.UserInfo
import com.lanritec.mobileclient.sdk.utils.WeakReferenceDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import splitties.init.appCtx

internal class MainAuthenticationDelegate(context: Activity) : AuthResultCallback {
    /**
     * Held weakly so the delegate never keeps the activity alive. Once it is collected this reads
     * null: no dialogs are shown and clearAppData uses appCtx instead.
     */
    private val contextRef by WeakReferenceDelegate(context)

    /**
     * Wipes both preference stores, the databases, internal and external files, caches and WebView
     * data. Each deletion failure is only logged, so the wipe continues past it and nothing is
     * thrown.
     */
    private fun clearAppData(): Unit = (contextRef ?: appCtx).run {
        Logger.debug("MainAuthenticationDelegate", "Clearing app data")

        PegaCoreHolder.pegaCore.preferences.clear()
        PegaCoreHolder.pegaCore.publicPreferences.clear()
        // Databases named as OIDC session cache files survive the wipe, so the current session's
        // cache is not deleted with the rest.
        val preservedDatabases = PegaCoreHolder.pegaCore.getOidcSession().cacheFileNames
        // clear databases
        databaseList()
            .filter { it !in preservedDatabases }
            .forEach {
                // deleteDatabase returns false when it could not delete; orMissing turns that into
                // a warning.
                deleteDatabase(it).orMissing { Logger.warning("MainAuthenticationDelegate", "Cannot remove \"$it\" database") }
            }

        // clear file system
        // storage
        fileList().forEach {
            deleteFile(it).orMissing { Logger.warning("MainAuthenticationDelegate", "Cannot remove \"$it\" file") }
        }
        // fileList covers only top-level entries of filesDir; deleteRecursively also removes
        // nested directories and the directory itself.
        filesDir.deleteRecursively().orMissing { Logger.warning("MainAuthenticationDelegate", "Cannot remove app file dir completely") }

        // getExternalFilesDirs can hold null entries for storage that is currently unavailable, so
        // these are dropped before deleting.
        getExternalFilesDirs(null).filterNotNull().forEach {
            it.deleteRecursively().orMissing { Logger.warning("MainAuthenticationDelegate", "Cannot remove \"$it\" external dir completely") }
        }

        // cache
        cacheDir.deleteRecursively().orMissing { Logger.warning("MainAuthenticationDelegate", "Cannot remove app cache dir completely") }


        externalCacheDirs.filterNotNull().forEach {
            it.deleteRecursively().orMissing { Logger.warning("MainAuthenticationDelegate", "Cannot remove \"$it\" external cache dir completely") }
        }

        // clearing WebKit cache needs to be done inside main thread
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // WebView must be constructed on the main thread, which is why the two branches exist.
            WebView(this).clearCache(true)
            WebStorage.getInstance().deleteAllData()
        } else {
            // From a background thread, runBlocking suspends the caller until the main thread has
            // finished clearing WebKit data.
            runBlocking(Dispatchers.Main) {
                // this@run is the Context receiver, because inside runBlocking `this` is the
                // CoroutineScope.
                WebView(this@run).clearCache(true)
                WebStorage.getInstance().deleteAllData()
            }
        }
    }


    /**
     * Runs onFailure only when the receiver is false.
     */
    private fun Boolean.orMissing(onFailure: () -> Unit) {
        if (!this) {
            onFailure()
        }
    }

    /**
     * Each button gets a listener with a fixed retValue, so positive reports true and negative
     * false after the dialog closes.
     */
    private fun createDialogClickListener(retValue: Boolean, l: (Boolean) -> Unit) = DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()
        l(retValue)
    }

    /**
     * A dialog appears only when a subject was saved, the claim is present, the activity is still
     * alive and the two differ. For example, saved "a" and claim "b" shows it; confirming wipes
     * data then calls completion(true), and cancel calls completion(false). A missing saved
     * subject, a missing claim or a matching one calls completion(true) directly.
     */
    override fun onSuccess(session: AuthenticationSession, claims: UserInfo, completion: (Boolean) -> Unit) {
        val savedSubId = PegaCoreHolder.pegaCore.preferences.getString("subject_key")
        if (savedSubId != null) {
            val currentSubId = claims.getClaim<String>(UserInfo.Key.SUBJECT)
            val container = contextRef
            if (currentSubId != null && container != null && currentSubId != savedSubId) {
                // The dialog is non-cancelable, so back or outside taps cannot close it without a
                // button reaching completion.
                container.runOnUiThread {
                    AlertDialog.Builder(container)
                        .setTitle(StringRes.subjectChangedTitle)
                        .setPositiveButton(StringRes.subjectChangedConfirm, createDialogClickListener(true) { clearAppData(); completion(it) })
                        .setNegativeButton(android.R.string.cancel, createDialogClickListener(false, completion))
                        .setCancelable(false)
                        .show()
                }
            } else {
                completion(true)
            }
        } else {
            completion(true)
        }
    }

    /**
     * Only a null exception with a live activity shows a confirmation dialog. Any exception, or a
     * collected activity, calls completion(true) at once.
     */
    override fun onError(session: AuthenticationSession, e: Throwable?, completion: (Boolean) -> Unit) {
        val container = contextRef
        if (container != null && e == null) {
            container.runOnUiThread {
                AlertDialog.Builder(container)
                    .setTitle(StringRes.signOutConfirmTitle)
                    .setPositiveButton(StringRes.errorConfirm, createDialogClickListener(true, completion))
                    .setNegativeButton(android.R.string.cancel, createDialogClickListener(false, completion))
                    .setCancelable(false)
                    .show()
            }
        } else {
            completion(true)
        }
    }

}
