/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), class
 * com.google.mlkit.vision.barcode.BarcodeScanning.
 *
 * Why: the served ML Kit barcode library (16.1.1) lacks the API the app uses
 * (com.google.mlkit.vision.barcode.common) and its native detector cannot run on the JVM. The
 * scanner here hands decoding on to ZXing core: every barcode ZXing finds in the image (all
 * formats, trying harder, several per image) is reported with its real format and value, and an
 * image holding none yields an empty list. As in ML Kit, detection runs on a background thread and
 * the Task's listeners on the main thread.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanning {

    private static final ExecutorService DETECTOR_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mlkit-barcode-detector");
        thread.setDaemon(true);
        return thread;
    });

    public static BarcodeScanner getClient() {
        return BarcodeScanning::detect;
    }

    private static Task<List<Barcode>> detect(InputImage image) {
        TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        DETECTOR_THREAD.execute(() -> {
            List<Barcode> barcodes;
            try {
                barcodes = decode(image);
            } catch (RuntimeException e) {
                source.setException(e);
                return;
            }
            source.setResult(barcodes);
        });
        return source.getTask();
    }

    private static List<Barcode> decode(InputImage image) {
        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(image.getLuminance(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(),
                false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> barcodes = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance)), hints);
            for (Result result : results) {
                barcodes.add(new Barcode(result.getBarcodeFormat(), result.getText()));
            }
        } catch (NotFoundException e) {
            // No barcode in the image: ML Kit reports an empty list, not a failure.
            barcodes.clear();
        }
        return barcodes;
    }
}
