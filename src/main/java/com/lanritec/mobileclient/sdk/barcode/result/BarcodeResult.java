/*
 * Pairs a numeric barcode format with its decoded text and turns them into a JavaScriptValue map
 * with "format" and "value" keys.
 */
package com.lanritec.mobileclient.sdk.barcode.result;

import com.lanritec.mobileclient.sdk.js.JavaScriptValue;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class BarcodeResult {

    /**
     * Matched against exact values rather than bits, so a combined value such as 3 falls to the
     * empty name.
     */
    private final int format;

    private final String value;

    public BarcodeResult(int format, String value) {
        this.format = format;
        this.value = value;
    }

    /**
     * Maps each known format code to a name; codes not listed, including 0, give an empty string.
     */
    private final String formatName() {
        String name;
        switch (this.format) {
            case 1:
                name = "code128";
                break;
            case 2:
                name = "code39";
                break;
            case 4:
                name = "code93";
                break;
            case 8:
                name = "codabar";
                break;
            case 16:
                name = "dataMatrix";
                break;
            case 32:
            case 512:
                name = "ean13";
                break;
            case 64:
                name = "ean8";
                break;
            case 256:
                name = "qr";
                break;
            case 1024:
                name = "upce";
                break;
            case 2048:
                name = "pdf417";
                break;
            case 4096:
                name = "aztec";
                break;
            case 128:
                name = "itf14";
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    public final JavaScriptValue toResult() {

        // A null value becomes "", so the map never holds null; for example, format 256 with "abc"
        // gives format "qr" and value "abc".
        Map map = MapsKt.mapOf(TuplesKt.to("format", formatName()), TuplesKt.to("value", this.value == null ? "" : this.value));
        Object companion = JavaScriptValue.CREATOR;
        return new JavaScriptValue(map);
    }
}
