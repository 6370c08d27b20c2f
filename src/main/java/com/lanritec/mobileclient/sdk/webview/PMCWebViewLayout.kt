/*
 * A FrameLayout that looks up its web view and swipe-refresh children by id the first time each is
 * accessed, then keeps the result. The lookup is deferred so that it runs after the children have
 * been inflated.
 */
package com.lanritec.mobileclient.sdk.webview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanritec.mobileclient.sdk.R

class PMCWebViewLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val pmcWebViewLazy: Lazy<PMCWebView> = lazy { findViewById(R.id.pmc_web_view) }
    private val swipeRefreshLazy: Lazy<SwipeRefreshLayout> =
        lazy { findViewById(R.id.pmc_web_view_container) }

    val pmcWebView: PMCWebView get() = pmcWebViewLazy.value

    val swipeRefresh: SwipeRefreshLayout get() = swipeRefreshLazy.value
}
