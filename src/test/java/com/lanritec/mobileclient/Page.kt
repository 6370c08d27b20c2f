package com.lanritec.mobileclient

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.plugin.bridge.MessageDecoder
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Robolectric's WebView keeps only the last script evaluated into it; this shadow (installed by [AppTest]) keeps
 * them all, so a test can read every reply and event the app sends to the page.
 */
@Implements(WebView::class)
class PageWebViewShadow : ShadowWebView() {
    /**
     * Copy-on-write, so readers iterate a snapshot while more scripts are still being added.
     */
    val scripts = CopyOnWriteArrayList<String>()

    /** As the WebView does, the callback gets the script's result later on the main thread (here: no page, so null). */
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        script?.let(scripts::add)
        super.evaluateJavascript(script, callback)
        // The result arrives through a posted message, so a test must run the main looper to see
        // it.
        callback?.let { Handler(Looper.getMainLooper()).post { it.onReceiveValue("null") } }
    }
}

/**
 * Plays the page of a [PMCWebView] under Robolectric, where the page's JavaScript does not run: it calls the
 * interface objects the app added to the WebView (`__bridge`, `__pms`) the way the page's bridge script does, with
 * arguments in the encoding MessageDecoder reads, and reads back what the app evaluates into the WebView.
 *
 * ```
 * val page = Page.of(activity)
 * val reply = page.call("__device", "model").await()   // Reply(resolved = true, value = ...)
 * page.listen("__application", "openurl"); page.events("__application")
 * ```
 */
class Page(val webView: PMCWebView) {
    /**
     * Fails at construction unless the WebView's shadow is this class, which AppTest installs.
     */
    private val shadow = shadowOf(webView) as? PageWebViewShadow
        ?: error("Page needs PageWebViewShadow: run the test as an AppTest")

    /** The `__bridge` object (plugin calls, property writes, init). */
    val bridge: Any = shadow.getJavascriptInterface("__bridge") ?: error("no __bridge on the WebView")

    /** The `__pms` object (native components: customOpen, configure, addEventListener, ...). */
    val pms: Any = shadow.getJavascriptInterface("__pms") ?: error("no __pms on the WebView")

    /** Every script the app evaluated into this WebView, oldest first. */
    val scripts: List<String> get() = shadow.scripts

    /** A promise of the page: settled when the app evaluates `__settlePromise(callId, ...)`. */
    inner class Call(val callId: Long) {
        /** Waits (running the main looper) until the app settles this call; fails after [timeoutMs]. */
        fun await(timeoutMs: Long = 5000): Reply = waitFor(timeoutMs, "reply to call $callId") {
            // The first settle carrying this call's id wins; settles for other calls are skipped.
            scripts.firstNotNullOfOrNull { parseSettle(it)?.takeIf { s -> s.first == callId }?.second }
        }

        /**
         * Group 1 is the id, group 2 says resolved, and group 3 is escaped, so it is unescaped
         * before decoding.
         */
        private fun parseSettle(script: String): Pair<Long, Reply>? =
            SETTLE.find(script)?.let { m ->
                m.groupValues[1].toLong() to Reply(m.groupValues[2] == "true", decode(unescape(m.groupValues[3])))
            }
    }

    /** A settled promise: [resolved] or rejected, with its value (an Error is a map with ctor, args, name). */
    data class Reply(val resolved: Boolean, val value: JavaScriptValue) {
        /** The message of a rejection's Error. */
        val errorMessage: String? get() = (value.asMap()["args"] as? List<*>)?.firstOrNull() as? String
    }

    /** An event the app dispatched to a plugin's listeners: its type and the `detail` of a CustomEvent. */
    data class PageEvent(val type: String, val detail: Any?)

    /** Calls [method] of the plugin registered as [plugin], as `pms.plugins.<plugin>.<method>(args)` does. */
    fun call(plugin: String, method: String, vararg args: Any?): Call {
        /**
         * Ids start at 1 and are shared by all pages, so none collides with 0, which means no
         * promise.
         */
        val id = nextCallId.incrementAndGet()
        /**
         * No looper runs here; Call.await runs them while it waits.
         */
        invoke(bridge, "call", id, plugin, method, encode(args.toList()))
        return Call(id)
    }

    /** Calls [method] without a promise (call id 0), as the page does for listener (un)registration. */
    fun send(plugin: String, method: String, vararg args: Any?) {
        invoke(bridge, "call", 0L, plugin, method, encode(args.toList()))
        // There is no reply to wait for, so the queues are run here to apply the call.
        idleBridge()
    }

    /** Writes a plugin property, as assigning `pms.plugins.<plugin>.<property> = value` does. */
    fun set(plugin: String, property: String, value: Any?) {
        invoke(bridge, "set", plugin, property, encode(listOf(value)))
        idleBridge()
    }

    /** Registers a listener for [type] on [plugin] (`addEventListener`). */
    fun listen(plugin: String, type: String) = send(plugin, "onAddEventListener", type)

    /** The events dispatched to [plugin] so far (runs what the main thread has queued first). */
    fun events(plugin: String): List<PageEvent> {
        idle()
        // Events come back in dispatch order. The RPC args are [type, event init], and detail is
        // read from the second.
        return scripts.mapNotNull { EVENT.find(it) }.filter { it.groupValues[1] == plugin }.map {
            val rpc = decode(unescape(it.groupValues[2])).asMap()
            val args = rpc["args"] as List<*>
            // A missing or non-map second argument gives a null detail.
            PageEvent(args[0] as String, (args.getOrNull(1) as? Map<*, *>)?.get("detail"))
        }
    }

    /** Waits until [plugin] has had an event of [type]; returns it. */
    fun awaitEvent(plugin: String, type: String, timeoutMs: Long = 5000): PageEvent =
        waitFor(timeoutMs, "$plugin event $type") { events(plugin).lastOrNull { it.type == type } }

    /** The last value the app pushed for `<plugin>.<property>` (`__updateProperty`), or null. */
    fun property(plugin: String, property: String): JavaScriptValue? {
        idle()
        // Keys take the form "<plugin>-<property>"; the latest push wins.
        return scripts.mapNotNull { UPDATE.find(it) }.lastOrNull { it.groupValues[1] == "$plugin-$property" }
            ?.let { decode(unescape(it.groupValues[2])) }
    }

    /** The page's start-up call: the script the app hands the page (initial values, plugin scripts). */
    fun init(): String = invoke(bridge, "init") as String

    /** The initial value the page gets for `<plugin>.<property>` from [init]'s script, as a JavaScript literal. */
    fun initialValue(plugin: String, property: String): String? =
        Regex("""^\s*"${Regex.escape("$plugin.$property")}": (.*?),?$""", RegexOption.MULTILINE).find(init())
            ?.groupValues?.get(1)

    /** Runs the bridge thread's queue, then the main thread's. */
    fun idleBridge() {
        // The bridge queue runs first, because its work may post to the main thread, which idle
        // then runs.
        shadowOf(bridgeLooper()).idle()
        idle()
    }

    /** Polls [value] until non-null, running the bridge and main loopers in between. */
    fun <T : Any> waitFor(timeoutMs: Long, what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idleBridge()
            value()?.let { return it }
            // The failure message lists every script the page got, to show what arrived instead.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what; page got: $scripts")
            Thread.sleep(10)
        }
    }

    /**
     * Reads the bridge's private handler field by name, so renaming that field breaks this.
     */
    private fun bridgeLooper(): Looper =
        bridge.javaClass.getDeclaredField("handler").apply { isAccessible = true }
            .get(bridge).let { (it as android.os.Handler).looper }

    companion object {
        private val nextCallId = AtomicLong()
        /**
         * With DOT_MATCHES_ALL the greedy group spans lines and runs to the last quote followed by
         * ")" in the script.
         */
        private val SETTLE = Regex("""__settlePromise\((\d+), (true|false), "(.*)"\)""", RegexOption.DOT_MATCHES_ALL)
        /**
         * The plugin name ends at its first quote; the payload group is greedy, as in SETTLE.
         */
        private val EVENT = Regex("""plugins\.__dispatchEvent\("([^"]*)", "(.*)"\)""", RegexOption.DOT_MATCHES_ALL)
        private val UPDATE = Regex("""__updateProperty\("([^"]*)", "(.*)"\)""", RegexOption.DOT_MATCHES_ALL)

        /** The page of the top-most [PMCWebView] shown in [activity]. */
        fun of(activity: Activity): Page {
            idle()
            // Depth-first search puts later children last, so lastOrNull picks the WebView added
            // last.
            return Page(findWebViews(activity.window.decorView).lastOrNull() ?: error("no PMCWebView in $activity"))
        }

        fun findWebViews(view: View): List<PMCWebView> = when (view) {
            is PMCWebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { findWebViews(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** Encodes a value as the page's bridge script does (the encoding MessageDecoder reads). */
        fun encode(value: Any?): String = MessageDecoder.serialize(JavaScriptValue.fromAny(value))

        fun decode(message: String): JavaScriptValue = MessageDecoder.deserialize(message)

        /** Reads back a JavaScript string literal's body written by escapeJsString. */
        fun unescape(s: String): String = buildString {
            var i = 0
            while (i < s.length) {
                val c = s[i++]
                if (c != '\\') { append(c); continue }
                when (val e = s[i++]) {
                    't' -> append('\t'); 'b' -> append('\b'); 'n' -> append('\n'); 'f' -> append('\u000C')
                    'r' -> append('\r')
                    'u' -> { append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                    else -> append(e)
                }
            }
        }

        private fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Picks the public method by name and argument count. single throws if none or more than
         * one match.
         */
        private fun invoke(target: Any, name: String, vararg args: Any?): Any? =
            target.javaClass.methods.single { it.name == name && it.parameterCount == args.size }
                .invoke(target, *args)
    }
}
