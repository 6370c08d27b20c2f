package plugin.api.annotation.meta

/**
 * Names the JavaScript plugin a [com.lanritec.mobileclient.sdk.js.WebViewPlugin] answers as; read at
 * run time by WebViewPlugin.resolvePluginName.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class PluginName(val name: String)
