/*
 * Error carrying the fixed message "Attaching cancelled", derived from PickOption.
 */
package com.lanritec.mobileclient.sdk.documents.pick

class AttachCancelledException : PickOption("Attaching cancelled")
