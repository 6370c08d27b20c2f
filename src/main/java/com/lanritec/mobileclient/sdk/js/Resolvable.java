/*
 * Declares an empty marker interface with no methods.
 */
package com.lanritec.mobileclient.sdk.js;

public interface Resolvable {
}
