/*
 * Hooks the shared location recorder into the app when the plugin is created: it declares
 * "pxLocationRecorder", deletes all recorders on logout, and reconfigures recorders when an
 * activity is created.
 */
package com.lanritec.mobileclient.web.locationrecorder

import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.observers.AppPlugin

/**
 * The plugin will be added to the application level.
 */
class LocationRecorderApplicationPlugin : AppPlugin() {
  override fun onCreate(owner: LifecycleOwner) {
    addDeclaration { "pxLocationRecorder" }
    // add authentication listener
    PegaCoreHolder.getPegaCore().getOidcSession().addListener(LocationRecorder.getInstance().AuthenticationObserver())
    // For an authenticated session, the observer reconfigures the service, ignoring its failures,
    // then reschedules sending.
    PegaCoreHolder.getPegaCore().lifecycleObservers.addObserver(LocationRecorder.getInstance().ActivityLifecycleObserver())
  }
}
