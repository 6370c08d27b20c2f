/*
 * Drives the page's `barcode.scan` bridge call against a camera frame that the test sets through
 * StillCamera. qr renders text as a bitmap frame. Each case opens WebMainActivity without signing
 * in and sets the camera permission through the shadow application. One case checks a decoded
 * reply and then a cancel by back press; the other checks rejection when the permission request is
 * denied.
 */
package com.lanritec.mobileclient.device

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.StillCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The page's `barcode.scan` opens the scanner on the camera; a QR code in view answers {format, value}. */
class BarcodeTest : AppTest() {

    private fun qr(text: String): Bitmap {
        // Encodes the text into a 200×200 QR module matrix.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888).apply {
            // Each true module becomes a black pixel and each false one a white pixel.
            for (x in 0 until m.width) for (y in 0 until m.height) setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    private fun openPage(): Pair<WebMainActivity, Page> {
        val activity = Robolectric.buildActivity(WebMainActivity::class.java).setup().get()
        return activity to Page.of(activity)
    }

    /**
     * Clears the frame after every case, so a frame set in one case is not seen by the next.
     */
    @After
    fun noFrame() = StillCamera.setFrame(null)

    @Test
    fun scanReturnsTheQrCodeAndCancelRejects() {
        val (activity, page) = openPage()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        StillCamera.setFrame(qr("https://example.com/case/42"))
        // In auto mode the scanner decodes the frame it is shown and answers with the format and
        // the text.
        val reply = page.call("barcode", "scan", mapOf("shutterMode" to "auto")).await(20000)
        assertEquals(mapOf("format" to "qr", "value" to "https://example.com/case/42"), reply.value.asMap())

        // Without a frame, manual mode leaves the scanner open and waiting.
        StillCamera.setFrame(null)
        val cancelled = page.call("barcode", "scan", mapOf("shutterMode" to "manual"))
        // idleBridge lets the call reach the scanner before back is pressed, so the back press
        // cancels the scan.
        page.idleBridge()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Canceled by user", cancelled.await().errorMessage)
    }

    @Test
    fun deniedCameraPermissionRejects() {
        val (activity, page) = openPage()
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        val call = page.call("barcode", "scan", emptyMap<String, Any>())
        // Processing the call makes the activity request the permission that the next lines
        // answer.
        page.idleBridge()
        val request = shadowOf(activity).lastRequestedPermission
        // Feeds the recorded request's code back with a denial, as the platform would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val reply = call.await()
        assertFalse(reply.resolved)
        assertEquals("Camera permission denied", reply.errorMessage)
    }
}
