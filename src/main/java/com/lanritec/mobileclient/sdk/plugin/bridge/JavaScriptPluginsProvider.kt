/*
 * Builds the JavaScript source injected into a web view from the bridges map returned by
 * `SessionStore.default.acquire`. `composeScript` first gets a base script from
 * `loadCachedScript`. That method reuses a file in the cache dir while the timestamp stored in
 * preferences matches `SessionStore.default.timestamp`, and otherwise rebuilds the script through
 * `assembleBaseScripts`. The base script wraps the asset scripts in an immediately invoked
 * function holding two marker comments. `composeScript` then replaces those markers with each
 * registry's initial values and custom scripts, which are rebuilt on every call and never cached.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

import android.content.Context
import android.content.res.AssetManager
import com.lanritec.mobileclient.sdk.js.InlineScript
import com.lanritec.mobileclient.sdk.js.Resolvable
import com.lanritec.mobileclient.sdk.js.ScriptFile
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.storage.PreferencesStore
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import splitties.init.appCtx
import java.io.File
import java.io.IOException

class JavaScriptPluginsProvider private constructor(val bridges: Map<String, HandlerRegistry>) {

    /**
     * Reads the assets under platform-js, then those under platform-js/generated, in the order
     * `list()` returns them. Each file is indented four spaces inside the function body. Throws
     * `IllegalStateException` if either listing is null.
     */
    private fun assembleBaseScripts(assetManager: AssetManager): String {
        Logger.debug("JavaScriptPluginsProvider", "Start assembling base JS scripts...")
        val now = System.currentTimeMillis()
        // Drops the generated subdirectory entry, which is read separately below, along with any
        // top-level name containing that word.
        val baseScripts = assetManager.list("platform-js")
                ?.filterNot { it.contains("generated") }
                ?: throw IllegalStateException("Unable to find platform-js directory in assets.")

        val generatedScripts = assetManager.list("platform-js/generated")
                ?: throw IllegalStateException("Unable to find platform-js/generated directory in assets.")

        // The two marker lines stay in the cached file so `composeScript` can substitute fresh
        // content on each call; the last line names the script for browser debuggers.
        val files = StringBuilder()
                .appendLine("(function() {")
                .appendLine()
                .appendLine("//<<initial_values>>")
                .appendLine()
                .apply scripts@{
                    baseScripts
                            .map { "platform-js/$it" }
                            .map(assetManager::open)
                            .map { stream -> stream.bufferedReader().use { it.readText() } }
                            .forEach { scriptSource -> this@scripts.appendLine(scriptSource.prependIndent("    ")) }
                }
                .apply {
                    generatedScripts
                            .map { "platform-js/generated/$it" }
                            .map(assetManager::open)
                            .map { stream -> stream.bufferedReader().use { it.readText() } }
                            .forEach { scriptSource ->  appendLine(scriptSource.prependIndent("    ")) }
                }
                .appendLine("//<<custom_scripts>>")
                .appendLine("})();")
                .appendLine("//@ sourceURL=pmc-plugins.js")                
                .toString()
                .also { Logger.debug("JavaScriptPluginsProvider", "Assembling base scripts finished in ${System.currentTimeMillis()-now}ms.") }
                
        return files
    }

    /**
     * Emits one `"identifier.key": literal` entry per value provider of every registry, plus fixed
     * version and build entries, so the object is never empty. For example, identifier device with
     * key model gives `"device.model": <literal>`.
     */
    private fun buildInitialValues() = StringBuilder()
            .appendLine("const __initialVals = {")
            .append(
                    bridges
                            .flatMap { (identifier, handlerRegistry) -> handlerRegistry.valueProviders
                                    .map { (key, valueProvider) -> """"$identifier.$key": ${valueProvider.value.toJsLiteral()}""" }
                            }
                            .plus(""""__pms.version": "8.6.302"""")
                            .plus(""""__pms.build": "11809"""")
                            .joinToString(",\n")
                            .prependIndent("    ")
            )
            .appendLine()
            .append("}")
            .appendLine()
            .toString()

    /**
     * Concatenates, one per line, the scripts for every `Resolvable` that each registry's consumer
     * returns from `getMethods()`.
     */
    private fun buildCustomScripts(assetManager: AssetManager): String {
        return StringBuilder()
                .apply {
                    bridges.forEach { (_, handlerRegistry) ->
                        handlerRegistry.consumer.getMethods().forEach {
                            appendLine(readScript(it, assetManager))
                        }
                    }
                }
                .toString()
    }

    /**
     * Unknown `Resolvable` kinds and unreadable asset files give an empty string, so one failed
     * script does not abort composing the rest.
     */
    private fun readScript(resolvable: Resolvable, assetManager: AssetManager): String {
        return try {
            when (resolvable) {
                is InlineScript -> resolvable.jsContent
                is ScriptFile -> assetManager.open(resolvable.path).bufferedReader().readText()
                else -> ""
            }
        } catch (e: IOException) {
            Logger.error("JavaScriptPluginsProvider", "Failed to load additional scripts", e)
            ""
        }
    }

    /**
     * Initial values land before the asset scripts and custom scripts after them; `replace`
     * substitutes every occurrence of each marker text.
     */
    fun composeScript(context: Context): String {
        val initialValues = buildInitialValues().prependIndent("    ")
        val baseScript = loadCachedScript(context)
        val customScripts = buildCustomScripts(context.assets).prependIndent("    ")
        return baseScript
                .replace("//<<initial_values>>", initialValues)
                .replace("//<<custom_scripts>>", customScripts)
    }

    /**
     * Returns the base script cached in the cache dir if its stored timestamp
     * matches the current session store timestamp. Otherwise, assembles a new
     * one, caches it and returns it.
     *
     * @param context The context whose cache dir and assets are used.
     */
    private fun loadCachedScript(context: Context): String {
        // Resolves to `<cacheDir>/platform-js/pmc-plugins.js`.
        val platformJsFile = File("${context.cacheDir}/platform-js/$JS_CACHE_FILE")

        val preferences = PreferencesStore(appCtx, "jsprefs")
        val sessionStoreTimestampToken = preferences.getLong("timestamp")
        val sessionStoreTimestamp = SessionStore.default.timestamp

        // Any difference between the stored and current timestamp, or a missing file, forces
        // reassembly from assets.
        val createNewPlatformJs = (sessionStoreTimestampToken != sessionStoreTimestamp)

        return if (platformJsFile.exists().not() || createNewPlatformJs) {
            val js = assembleBaseScripts(context.assets)
            // The platform-js subdirectory may not exist yet, and `writeText` needs its parent
            // directory.
            platformJsFile.parentFile?.mkdirs()
            platformJsFile.writeText(js)
            // Stored only after the file is written, so a failed write leaves the old token and
            // the next call rebuilds again.
            preferences.putLong("timestamp", SessionStore.default.timestamp)
            js
        } else {
            platformJsFile.readText()
        }
    }

    companion object Factory {
        private const val JS_CACHE_FILE = "pmc-plugins.js"

        /**
         * Create a new JavaScriptPluginsProvider attached to the specified web view.
         *
         * @param webView The WebView to attach the provider to.
         *
         * @return A new JavaScriptPluginsProvider instance.
         */
        fun create(webView: PMCWebView): JavaScriptPluginsProvider {
            // loads the default plugins factory when no default session store is set
            if (!SessionStore.hasDefault) {
                // `Class.forName` initializes the named class, running its static initializers
                // before `SessionStore.default` is read below; it throws `ClassNotFoundException`
                // if the class is absent.
                Class.forName("com.lanritec.mobile.plugins.DefaultWebViewPluginsFactory")
            }

            return JavaScriptPluginsProvider(SessionStore.default.acquire(webView))
        }
    }
}
