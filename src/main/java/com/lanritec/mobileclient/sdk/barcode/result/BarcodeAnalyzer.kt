/*
 * Runs each camera frame through an ML Kit barcode scanner and reports at most one outcome to the
 * caller. A success is the first barcode in a frame whose format is known, and a failure is a
 * scanner or analysis error. After the first delivery both callbacks are cleared, so every later
 * frame is still scanned and closed but reports nothing. Frames with no recognised barcode deliver
 * nothing and leave the analyzer waiting for the next frame.
 */
package com.lanritec.mobileclient.sdk.barcode.result

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.lanritec.mobileclient.sdk.barcode.BarcodeError
import com.lanritec.mobileclient.sdk.log.Logger
import splitties.init.appCtx

internal class BarcodeAnalyzer(
    onSuccess: (BarcodeResult) -> Unit,
    onError: (BarcodeError) -> Unit,
) : ImageAnalysis.Analyzer {

    /**
     * Both callbacks are nullable so `complete` can clear them together after the first delivery.
     */
    private var onSuccess: ((BarcodeResult) -> Unit)? = onSuccess
    private var onError: ((BarcodeError) -> Unit)? = onError

    /**
     * Builds a minimal FirebaseApp, with the package name as its application id, only when none is
     * registered yet, and then obtains the scanner client.
     */
    private val scanner: BarcodeScanner = run {
        if (FirebaseApp.getApps(appCtx).isEmpty()) {
            val options = FirebaseOptions
                .Builder()
                .setApplicationId(appCtx.packageName)
                .build()
            FirebaseApp.initializeApp(appCtx, options)
        }

        BarcodeScanning.getClient()
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        try {
            image.image?.let {
                val visionImage = InputImage.fromMediaImage(it, image.imageInfo.rotationDegrees)
                // Each listener closes the frame after delivering, because CameraX sends no
                // further frames to this analyzer until the current one is closed.
                scanner.process(visionImage)
                    .addOnSuccessListener {
                        // Here `it` is the list of barcodes found in this frame, not the media
                        // image.
                        deliverFirstBarcode(it)
                        image.close()
                    }.addOnFailureListener {
                        onError.complete(
                            BarcodeError(
                                "Barcode scanning failed",
                                it,
                            ),
                        )
                        image.close()
                    }
            }
        } catch (e: Exception) {
            Logger.error(tag, "Image analysis not available", e)
            onError.complete(BarcodeError("Image analysis not available", e))
            image.close()
        }
    }

    /**
     * The receiver is whichever callback field the caller names. Whichever fires first, both
     * fields become null, so later calls only log. For example, a QR code in frame 1 calls
     * onSuccess, and a failure in frame 2 just logs "already handled".
     */
    private fun <T> (((T) -> Unit)?).complete(value: T) {
        if (onError == null || onSuccess == null) {
            Logger.debug(tag, "Completion is null, already handled")
        } else {
            this?.invoke(value)
            onError = null
            onSuccess = null
        }
    }

    /**
     * Skips FORMAT_UNKNOWN entries. For an empty list, or one with only unknown formats, nothing
     * is delivered and the analyzer stays active.
     */
    private fun deliverFirstBarcode(barcodes: MutableList<Barcode>) {
        barcodes
            .firstOrNull { barcode -> barcode.format != Barcode.FORMAT_UNKNOWN }
            ?.let {
                onSuccess.complete(
                    BarcodeResult(
                        it.format,
                        it.rawValue,
                    ),
                )
            }
    }

    companion object {
        private const val tag = "BarcodeAnalyzer"
    }
}
