package com.lanritec.mobileclient.web

import android.app.Activity
import com.lanritec.mobileclient.lib.app

/**
 * First step of a web activity's onCreate, called before super.onCreate so the theme the
 * application picks (offline or default) is in place before any view is inflated.
 */
internal fun onCreateBegin(activity: Activity) {
    // The theme is read from the application on every call, so a switch to offline applies to
    // activities created afterwards. A running activity keeps its theme.
    activity.setTheme(activity.app().getThemeResId())
}
