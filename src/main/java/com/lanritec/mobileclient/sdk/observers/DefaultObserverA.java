/*
 * Empty final class whose only trait is implementing the Marker interface.
 */
package com.lanritec.mobileclient.sdk.observers;

import com.lanritec.mobileclient.sdk.utils.Marker;

public final class DefaultObserverA implements Marker {

}
