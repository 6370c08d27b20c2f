package com.lanritec.mobile.offline.clientstore.app.injection

/**
 * This class holds instance of [AppComponent]
 */
object ClientStoreHolder {
    @JvmStatic
    var component: AppComponent = DaggerAppComponent.create()
        private set
}
