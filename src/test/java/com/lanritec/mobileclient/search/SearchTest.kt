package com.lanritec.mobileclient.search

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.portal.Portal
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Test
import org.robolectric.Robolectric

class SearchTest : AppTest() {
    init { org.robolectric.shadows.ShadowLog.stream = System.out }

    fun dump(v: View, indent: String = ""): String = buildString {
        append(indent).append(v.javaClass.simpleName).append(" id=").append(runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull())
            .append(" vis=").append(v.visibility)
        if (v is TextView) append(" text='").append(v.text).append("'")
        append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) append(dump(v.getChildAt(i), "$indent  "))
    }

    @Test
    fun explore() {
        val activity = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        val page = Page.of(activity)
        Portal(page).load()
        val call = page.call("search", "show", mapOf<String, Any>())
        idle()
        Thread.sleep(500); idle()
        println(dump(activity.window.decorView))
        val sv = Login.await { activity.findViewById<SearchView>(com.lanritec.mobileclient.lib.R.id.lSearchView) }
        sv.setQuery("acm", false)
        Thread.sleep(1500); idle(); Thread.sleep(500); idle()
        println(dump(activity.window.decorView))
    }
}
