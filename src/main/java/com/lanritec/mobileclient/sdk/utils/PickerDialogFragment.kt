package com.lanritec.mobileclient.sdk.utils

import android.content.DialogInterface
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lanritec.mobileclient.sdk.log.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Common implementation for the bottom sheet dialog picker
 */
abstract class PickerDialogFragment<T> : BottomSheetDialogFragment(), CoroutineScope {

    /**
     * The job is never cancelled here, so work launched in this scope outlives the dialog unless a
     * subclass cancels it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job
    private val job = Job()

    /**
     * Holds one pending pick; a second pick overwrites it and leaves the first caller suspended.
     */
    private var continuation: Continuation<T>? = null

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        Logger.d("PickerFragment", "Picker dialog cancelled")
        // If the picker already finished, resuming the same continuation again throws
        // IllegalStateException.
        continuation?.resumeWithException(createCancelException())
    }

    /**
     * Creates an exception to be returned from suspend function in case user cancels picker operation
     */
    protected open fun createCancelException(): Exception {
        return CancelledException()
    }

    /**
     * Builds a unique content for the picker used as a tag for the picker fragment
     */
    abstract fun buildPickerContent(): String

    /**
     * Helper method for a derived class to close the picker indicating the user cancelled picking
     */
    protected fun finishWithCancel() {
        // Dismissing does not trigger onCancel, so the continuation is resumed only once here.
        dismiss()
        continuation?.resumeWithException(createCancelException())
    }

    /**
     * Helper method for a derived class to close the picker returning the result to the caller
     */
    protected fun finishWithResult(result: T) {
        dismiss()
        continuation?.resume(result)
    }

    /**
     * Opens a picker dialog and suspends the caller until the result is received
     * @param manager a fragment manager used to show the dialog
     * @throws CancelledException
     */
    suspend fun pick(manager: FragmentManager): T {
        // show() must run on the main thread; the caller may be on any dispatcher.
        withContext(Dispatchers.Main) {
            show(manager, buildPickerContent())
        }
        // If the user answers before this line stores the continuation, the result is lost and the
        // caller waits forever.
        return suspendCoroutine {
            continuation = it
        }
    }

    /**
     * An exception thrown from suspend function indicating the user cancelled picking
     */
    class CancelledException : Exception("Picker dialog cancelled")

    companion object {
    }
}
