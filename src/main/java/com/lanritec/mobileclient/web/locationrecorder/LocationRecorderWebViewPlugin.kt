/*
 * Bridges a LocationRecorder to JavaScript running in a PMCWebView, with each recorder operation
 * taking JavaScript arguments plus a Resolver promise. Every such operation runs through
 * launchCall on a Default-dispatcher coroutine scope, so none of them blocks the caller. Argument
 * helpers throw IllegalArgumentException, which toErrorCode turns into an "IllegalArgument"
 * rejection. Events flow the other way through a listener that onInitialized registers on the
 * recorder; it turns each status change into a "statuschanged" event. deallocate unregisters that
 * listener and cancels the scope's job.
 */
package com.lanritec.mobileclient.web.locationrecorder

import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolvable
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.ScriptFile
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import com.lanritec.mobileclient.web.locationrecorder.controller.LocationServices
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.RecorderConfiguration
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import plugin.api.annotation.meta.PluginName

@PluginName(name = "locationrecorder")
public class LocationRecorderWebViewPlugin(webView: PMCWebView) : WebViewPlugin(webView) {

    companion object {
        private const val TAG = "LocationRecorderWebViewPlugin"
    }

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others, so concurrent
     * calls settle independently.
     */
    private val job: CompletableJob = SupervisorJob()

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    private val recorder: LocationRecorder = LocationRecorder.getInstance()

    private val statusListener: StatusListener = StatusListener()

    /**
     * Undefined and null both mean "no attributes" and yield null. Any other value that
     * asStringOrNull cannot read as a string rejects the call instead of being silently dropped.
     */
    private fun extractAttributes(attributes: JavaScriptValue): String? {
        return if (!attributes.isUndefined() && !attributes.isNull()) {
            attributes.asStringOrNull()
                ?: throw IllegalArgumentException("Argument 'attributes' is invalid")
        } else {
            null
        }
    }

    /**
     * A non-map value, including undefined, falls back to a default configuration. Any failure
     * inside fromMap is rethrown as IllegalArgumentException. For example, a ClassCastException
     * from a wrongly typed entry would otherwise reach toErrorCode as "Internal" rather than
     * "IllegalArgument".
     */
    private fun parseConfiguration(configuration: JavaScriptValue): RecorderConfiguration {
        return if (configuration.isMap()) {
            val result = runCatching {
                RecorderConfiguration.fromMap(configuration.asMap())
            }
            if (result.exceptionOrNull() != null) {
                throw IllegalArgumentException("Argument 'configuration' is invalid")
            }
            result.getOrThrow()
        } else {
            RecorderConfiguration()
        }
    }

    private fun requireIdentifier(identifier: JavaScriptValue): String {
        return identifier.asStringOrNull()
            ?: throw IllegalArgumentException("Argument 'identifier' is required")
    }

    /**
     * The checks run in order, and subclasses match their parent branch. A NumberFormatException
     * is an IllegalArgumentException, so it reports "IllegalArgument". Anything unlisted reports
     * "Internal".
     */
    private fun toErrorCode(e: Exception): String {
        return when (e) {
            is IllegalArgumentException -> "IllegalArgument"
            is IllegalStateException -> "IllegalOperation"
            is LocationServices.PermissionException -> "LocationServicesPermission"
            else -> "Internal"
        }
    }

    // Runs the block in the plugin scope and settles the promise with its result or an error code.
    private fun launchCall(promise: Resolver, block: suspend () -> JavaScriptValue) {
        scope.launch {
            try {
                promise.resolve(block())
            } catch (e: Exception) {
                val errorCode = toErrorCode(e)
                Logger.error(TAG, "Call to location recorder has failed with $errorCode error", e)
                promise.reject(ErrorEvent(errorCode, e))
            }
        }
    }

    public fun getRecorder(identifier: JavaScriptValue, promise: Resolver) {
        launchCall(promise)  {
            // The local val shadows the recorder field only after its initializer, so the
            // right-hand side still calls the field. A missing recorder is reported as a bad
            // argument, not as a failed operation.
            val recorder = recorder.getRecorder(requireIdentifier(identifier))
                ?: throw IllegalArgumentException(
                    "Recorder '${identifier.asStringOrNull()}' does not exist"
                )
            JavaScriptValue(recorder.toMap())
        }
    }

    public fun getAllRecorders(promise: Resolver) {
        launchCall(promise)  {
            // The result maps each identifier to that recorder's map. associateBy keeps the last
            // recorder when two share an identifier.
            val recorders = recorder.getRecorders().associateBy { it.identifier }.mapValues {
                it.value.toMap()
            }
            JavaScriptValue(recorders)
        }
    }

    public fun pauseRecorder(identifier: JavaScriptValue, promise: Resolver) {
        launchCall(promise)  {
            recorder.pauseRecorder(requireIdentifier(identifier))
            JavaScriptValue.undefinedValue()
        }
    }

    public fun removeRecorder(identifier: JavaScriptValue, promise: Resolver) {
        launchCall(promise)  {
            recorder.removeRecorder(requireIdentifier(identifier))
            JavaScriptValue.undefinedValue()
        }
    }

    public fun resumeRecorder(identifier: JavaScriptValue, promise: Resolver) {
        launchCall(promise)  {
            recorder.resumeRecorder(requireIdentifier(identifier))
            JavaScriptValue.undefinedValue()
        }
    }

    public fun setAttributes(identifier: JavaScriptValue, attributes: JavaScriptValue, promise: Resolver) {
        launchCall(promise)  {
            recorder.setAttributes(requireIdentifier(identifier), extractAttributes(attributes))
            JavaScriptValue.undefinedValue()
        }
    }

    public fun startRecorder(identifier: JavaScriptValue, promise: Resolver) {
        launchCall(promise)  {
            recorder.startRecorder(requireIdentifier(identifier))
            JavaScriptValue.undefinedValue()
        }
    }

    public fun stopRecorder(identifier: JavaScriptValue, promise: Resolver) {
        launchCall(promise)  {
            recorder.stopRecorder(requireIdentifier(identifier))
            JavaScriptValue.undefinedValue()
        }
    }

    override fun getMethods(): List<Resolvable> = listOf(ScriptFile("scripts/RecorderLegacyAPI.js"))

    /**
     * The listener is removed before the job is cancelled, so no status events are dispatched from
     * a plugin being torn down. The base-class cleanup runs last.
     */
    override fun deallocate() {
        recorder.removeObserver(statusListener)
        job.cancel()
        super.deallocate()
    }

    override fun onInitialized() {
        // Registration here is paired with removeObserver in deallocate. Skipping either would
        // leave the listener attached after the plugin is gone.
        recorder.addObserver(statusListener)
    }

    public fun createRecorder(
        identifier: JavaScriptValue,
        configuration: JavaScriptValue,
        attributes: JavaScriptValue,
        promise: Resolver
    ) {
        launchCall(promise) {
            // The arguments are evaluated left to right. When several are invalid, the identifier
            // error wins, then configuration, then attributes.
            val recorder = recorder.createRecorder(
                requireIdentifier(identifier),
                parseConfiguration(configuration),
                extractAttributes(attributes)
            )
            JavaScriptValue(recorder.toMap())
        }
    }

    /**
     * The class is inner so it can call the plugin's dispatchEvent. The status is sent by its enum
     * name, so renaming an enum constant changes what JavaScript receives.
     */
    private inner class StatusListener : LocationRecorder.StatusObserver {

        override fun onStatusChanged(recorderId: String, status: Recorder.RecorderStatus) {
            dispatchEvent(
                CustomEvent(
                    "statuschanged",
                    detail = mapOf("identifier" to recorderId, "status" to status.name)
                )
            )
        }
    }
}
