/*
 * Sends a query to every source repository in the given list, and for detail lookups asks the
 * repositories one after another until one answers.
 */
package com.lanritec.mobileclient.lib.callbacks.source

import com.lanritec.mobileclient.lib.search.SearchConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SearchIndexCoordinator(private var indices: List<SourceRepository>,
                                      private var scope: CoroutineScope) {

  fun search(phrase: SearchQuery, completionHandler: (QueryResult) -> Unit) {
    // The same handler is passed to every repository, and each one launches its own work in the
    // shared scope.
    indices.forEach { index ->
      index.launch(scope, phrase, completionHandler)
    }
  }

  /**
   * Runs on the Default dispatcher, so the handler is called off the main thread. Repositories are
   * tried in list order, and the first non-null answer ends the loop; if none answers, the handler
   * gets null.
   */
  fun getUserInfoFor(result: SearchResult, completionHandler: (Any?) -> Unit) {
    scope.launch(Dispatchers.Default) {
      for (index in indices) {
        val userInfo = index.fetch(result)
        if (userInfo != null) {
          completionHandler(userInfo)
          return@launch
        }
      }
      completionHandler(null)
    }
  }

  fun updateConfiguration(newConfiguration: SearchConfiguration) {
    indices.forEach { it.register(newConfiguration) }
  }
}
