/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), interface
 * com.google.mlkit.vision.barcode.BarcodeScanner (see BarcodeScanning for why and how).
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {

    /** Detects the barcodes of the image; an image with none gives an empty list. */
    Task<List<Barcode>> process(InputImage image);
}
