/*
 * Casts the application context to BaseApplication, throwing IllegalArgumentException otherwise.
 */
package com.lanritec.mobileclient.lib

import android.content.Context

fun Context.app(): BaseApplication {
    val app = applicationContext
    require(app is BaseApplication)
    return app
}
