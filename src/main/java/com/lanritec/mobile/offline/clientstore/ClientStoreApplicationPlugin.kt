/*
 * Registers the pxClientStore declaration when the plugin's lifecycle owner is created.
 */
package com.lanritec.mobile.offline.clientstore

import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.sdk.observers.AppPlugin

class ClientStoreApplicationPlugin : AppPlugin() {

    override fun onCreate(owner: LifecycleOwner) {
        addDeclaration { "pxClientStore" }
    }
}
