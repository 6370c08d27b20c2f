/*
 * Declares a scanner that takes a BarcodeResult as its options and a BarcodeError as its listener.
 */
package com.lanritec.mobileclient.sdk.barcode;

import com.lanritec.mobileclient.sdk.barcode.result.BarcodeResult;

public interface BarcodeScanner {

    void setOptions(BarcodeResult options);

    void setListener(BarcodeError listener);
}
