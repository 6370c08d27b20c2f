package com.lanritec.mobile.offline.clientstore.app.injection

/**
 * This class holds instance of [ClientStoreComponent]
 */
object ClientStoreHolder {
    @JvmStatic
    var component: ClientStoreComponent = DaggerClientStoreComponent.create()
        private set
}
