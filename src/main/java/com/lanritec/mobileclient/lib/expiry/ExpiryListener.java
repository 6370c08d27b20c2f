/*
 * Declares an empty marker type with no state or behavior of its own.
 */
package com.lanritec.mobileclient.lib.expiry;

import com.lanritec.mobileclient.sdk.utils.Marker;

public final class ExpiryListener implements Marker {
}
