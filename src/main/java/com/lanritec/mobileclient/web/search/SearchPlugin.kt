/*
 * JavaScript plugin named "search". show attaches a SearchViewComponent as a child of the web
 * view's parent component. It settles the JS promise when the user selects data or the component
 * reports a SearchException, then destroys the component. recentlyOpened holds a JS array of
 * result maps. Every assignment converts the array to RemoteResult objects and stores them in
 * RecentSearchIndex.
 */
package com.lanritec.mobileclient.web.search

import plugin.api.annotation.meta.PluginName
import com.lanritec.mobileclient.lib.search.data.remote.RemoteResult
import com.lanritec.mobileclient.lib.search.DataCallback
import com.lanritec.mobileclient.lib.search.SearchException
import com.lanritec.mobileclient.lib.search.recent.RecentSearchIndex
import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.ObservableValue
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.components.ComponentId
import com.lanritec.mobileclient.sdk.components.ComponentSpec
import com.lanritec.mobileclient.sdk.webview.PMCWebView

@PluginName(name = "search")
class SearchPlugin(
  webView: PMCWebView
) : WebViewPlugin(webView) {

  /**
   * Synchronized so that show calls on one plugin run one at a time. The request is rejected when
   * the owner's root component is already a SearchViewComponent.
   */
  @Synchronized
  fun show(data: JavaScriptValue, promise: Resolver) {
    if (webView?.parentComponent?.owner?.rootComponent is SearchViewComponent) {
      promise.reject(ErrorEvent("SearchViewComponent already shown"))
    } else {
      // The search view is attached as a child, never as the root
      val component = webView?.parentComponent?.createChildComponent(
        SearchComponentConfig(data.asMap().toMutableMap() + ("displayAsRoot" to false))
      )

      // A null result, such as a missing web view or parent, or a component of another type
      // rejects the promise.
      if (component is SearchViewComponent) {
        component.setSelectionListener(PromiseListener(promise, component))
      } else {
        promise.reject(ErrorEvent("Unable to attach SearchViewComponent"))
      }
    }
  }

  /**
   * The promise is dropped after the first settlement, so later callbacks neither resolve nor
   * reject it again.
   */
  private class PromiseListener(
    private var promise: Resolver?,
    private val component: SearchViewComponent
  ) : DataCallback {
    private fun detachAndClose(it: SearchViewComponent) {
      promise = null
      it.onDestroy()
    }

    override fun onDataReceived(value: Map<String, Any?>) {
      promise?.resolve(JavaScriptValue(value))
      detachAndClose(component)
    }

    override fun onCategorySelected(error: SearchException) {
      promise?.reject(ErrorEvent(error))
      detachAndClose(component)
    }
  }

  private class SearchComponentConfig(
    private val configuration: Map<String, Any?>
  ) : ComponentSpec {
    override fun getLabel(): String? = null
    override fun getProps(): Map<String, Any?> = configuration
    override fun getType(): ComponentId = ComponentId("search")
  }

  /**
   * Each array item must be a map whose fields are strings or null; another type throws
   * ClassCastException. A description string is wrapped in a one-element list, so "x" becomes
   * ["x"].
   */
  var recentlyOpened: JavaScriptValue by
    ObservableValue(JavaScriptValue(listOf<RemoteResult>())) { _, new ->
      RecentSearchIndex.setRecentResults(new.asList().map { item ->
        item as Map<String, Any>

        RemoteResult(
          id = item["id"] as String?,
          title = item["title"] as String?,
          description = (item["description"] as String?)?.let { listOf(it) },
          categoryId = item["categoryId"] as String?,
          iconUrl = item["iconUrl"] as String?,
          userInfo = item["userInfo"] as String?
        )
      })
    }

  companion object
}
