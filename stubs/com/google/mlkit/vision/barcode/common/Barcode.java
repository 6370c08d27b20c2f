/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), class
 * com.google.mlkit.vision.barcode.common.Barcode.
 *
 * Why: the served ML Kit barcode library lacks this package and cannot run on the JVM; the
 * stand-in scanner decodes with ZXing core (see BarcodeScanning). A barcode found in a frame: its
 * format as ML Kit's format constant (the values ML Kit uses) and its raw text.
 */
package com.google.mlkit.vision.barcode.common;

import com.google.zxing.BarcodeFormat;

/**
 * This stub keeps only the format and raw value; ML Kit's Barcode also gives bounding box, corner
 * points and display value.
 */
public class Barcode {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    private final int format;
    private final String rawValue;

    public Barcode(BarcodeFormat zxingFormat, String rawValue) {
        this.format = toFormat(zxingFormat);
        this.rawValue = rawValue;
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }

    /** ZXing's formats that ML Kit has; the others (MaxiCode, RSS, UPC/EAN extension) are unknown. */
    private static int toFormat(BarcodeFormat format) {
        switch (format) {
            case CODE_128:
                return FORMAT_CODE_128;
            case CODE_39:
                return FORMAT_CODE_39;
            case CODE_93:
                return FORMAT_CODE_93;
            case CODABAR:
                return FORMAT_CODABAR;
            case DATA_MATRIX:
                return FORMAT_DATA_MATRIX;
            case EAN_13:
                return FORMAT_EAN_13;
            case EAN_8:
                return FORMAT_EAN_8;
            case ITF:
                return FORMAT_ITF;
            case QR_CODE:
                return FORMAT_QR_CODE;
            case UPC_A:
                return FORMAT_UPC_A;
            case UPC_E:
                return FORMAT_UPC_E;
            case PDF_417:
                return FORMAT_PDF417;
            case AZTEC:
                return FORMAT_AZTEC;
            default:
                return FORMAT_UNKNOWN;
        }
    }
}
