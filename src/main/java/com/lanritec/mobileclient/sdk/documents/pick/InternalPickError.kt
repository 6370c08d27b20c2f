/*
 * Defines a pick error whose message puts the given detail after a fixed internal-error prefix.
 */
package com.lanritec.mobileclient.sdk.documents.pick

internal class InternalPickError(msg: String) : PickOption("Internal error occurred: $msg")
