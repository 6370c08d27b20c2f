/*
 * Stand-in for ML Kit (com.google.mlkit:vision-common), class
 * com.google.mlkit.vision.common.InputImage.
 *
 * Why: the served ML Kit barcode library lacks the API the app uses and its detectors cannot run
 * on the JVM; the stand-in scanner decodes with ZXing core instead (see BarcodeScanning). An input
 * image here is the luminance (Y plane) of a camera frame, turned upright by the rotation the
 * camera reports, which is all barcode decoding reads. Only the members the app calls are here.
 */
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {

    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /**
     * Takes a YUV_420_888 frame (the camera's analysis format) and the clockwise rotation that
     * makes it upright (0, 90, 180 or 270). The luminance is copied, so the frame may be closed
     * while the image is in use.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException(
                    "Only YUV_420_888 is supported now, got format " + image.getFormat());
        }
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees >= 360) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
        // Only the Y plane is kept, and the pixels themselves are turned upright, so getWidth and
        // getHeight give the upright size. ML Kit instead keeps the frame and reports its rotation
        // beside it.
        return rotate(y, width, height, rotationDegrees);
    }

    /** Luminance bytes, row by row, width * height of them. */
    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private static InputImage rotate(byte[] y, int width, int height, int degrees) {
        if (degrees == 0) {
            return new InputImage(y, width, height);
        }
        int outWidth = degrees == 180 ? width : height;
        int outHeight = degrees == 180 ? height : width;
        byte[] out = new byte[y.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int outRow;
                int outCol;
                if (degrees == 90) {
                    outRow = col;
                    outCol = height - 1 - row;
                } else if (degrees == 180) {
                    outRow = height - 1 - row;
                    outCol = width - 1 - col;
                } else {
                    outRow = width - 1 - col;
                    outCol = row;
                }
                out[outRow * outWidth + outCol] = y[row * width + col];
            }
        }
        return new InputImage(out, outWidth, outHeight);
    }
}
