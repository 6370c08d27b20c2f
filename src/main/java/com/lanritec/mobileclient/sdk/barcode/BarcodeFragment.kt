/*
 * Full-screen camera fragment that scans barcodes with CameraX and reports at most one outcome to
 * a BarcodeScanner. create stores the options and the handler. onViewCreated checks camera
 * permission and asks for it if needed; startCamera then binds a back-camera preview and an
 * ImageAnalysis that runs BarcodeAnalyzer on a single-thread executor. onSuccess and onError
 * forward the outcome, set the handler to null and pop the back stack; onDestroy reports
 * cancellation only if the handler is still set.
 */
package com.lanritec.mobileclient.sdk.barcode

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.sdk.barcode.result.BarcodeAnalyzer
import com.lanritec.mobileclient.sdk.barcode.result.BarcodeResult
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.permissions.Permissions
import splitties.init.appCtx
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BarcodeFragment : Fragment() {
    companion object {
        fun create(options: BarcodeOptions, handler: BarcodeScanner): BarcodeFragment {
            val fragment = BarcodeFragment()
            fragment.options = options
            fragment.resultHandler = handler
            return fragment
        }
    }

    private var options: BarcodeOptions? = null

    private lateinit var cameraView: PreviewView
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Set to null after the first outcome is delivered. Every callback goes through this nullable
     * field, so later analyzer hits and onDestroy do nothing.
     */
    private var resultHandler: BarcodeScanner? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; a denial ends the scan with an error.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            startCamera()
        } else {
            onError(BarcodeError("Camera permission denied"))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_barcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created here and shut down in onDestroy; analyzer frames run on this single thread.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Consume clicks so they don't reach the views underneath
        view.setOnClickListener {}

        cameraView = view.findViewById(R.id.barcode_camera_view)

        if (hasCameraPermission()) {
            // Posting defers startCamera until the view is attached, because it reads
            // cameraView.display for metrics and rotation.
            cameraView.post { startCamera() }
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onDestroyView() {
        // Clears the keep-screen-on flag that startCamera set.
        activity?.window?.let { setKeepScreenOn(it, false) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        // Reaches the handler only if neither success nor error was reported, so backing out
        // rejects with cancellation.
        resultHandler?.setListener(BarcodeError("Canceled by user"))
        resultHandler = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (permissions.getOrNull(0) == Manifest.permission.CAMERA && grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            onError(BarcodeError("Camera permission denied"))
        }
    }

    /**
     * Picks the CameraX ratio nearest to the screen's long side divided by its short side. For
     * example, 1080x2400 gives 2.22, which is 0.44 from 16:9 and 0.89 from 4:3, so the result is
     * RATIO_16_9. 1200x1600 gives 1.33, which is exactly 4:3. Ties go to 4:3.
     */
    private fun pickAspectRatio(width: Int, height: Int): Int {
        val previousRatio = 4.0 / 3.0
        val wideRatio = 16.0 / 9.0
        val screenRatio = Math.max(width, height).toDouble() / Math.min(width, height)
        return if (Math.abs(screenRatio - previousRatio) <= Math.abs(screenRatio - wideRatio))
            AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
    }

    @SuppressLint("RestrictedApi")
    private fun startCamera() {
        activity?.window?.let { setKeepScreenOn(it, true) }

        val metrics = DisplayMetrics()
        cameraView.display.getRealMetrics(metrics)
        Logger.debug("BarcodeFragment", "Screen metrics: ${metrics.widthPixels} x ${metrics.heightPixels}")
        val screenAspectRatio = pickAspectRatio(metrics.widthPixels, metrics.heightPixels)
        val rotation = cameraView.display.rotation
        val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()

        // The provider arrives asynchronously. The listener runs on the main executor, where
        // binding to the lifecycle and setting the surface provider happen.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview =
                Preview.Builder().setTargetAspectRatio(screenAspectRatio).setTargetRotation(rotation).build()

            cameraView.implementationMode = PreviewView.ImplementationMode.PERFORMANCE

            val imageAnalysis =
                ImageAnalysis.Builder().setTargetAspectRatio(screenAspectRatio).setTargetRotation(rotation).build()
            imageAnalysis.setAnalyzer(
                cameraExecutor, BarcodeAnalyzer(::onSuccess, ::onError)
            )

            // Unbinding first drops use cases from any earlier bind, so the new preview and
            // analysis can be attached.
            cameraProvider.unbindAll()

            try {
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
                preview.setSurfaceProvider(cameraView.surfaceProvider)
            } catch (ex: Exception) {
                Logger.error("BarcodeFragment", "Use case binding failed", ex)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun hasCameraPermission(): Boolean =
        Permissions.areAllGranted(arrayOf(Manifest.permission.CAMERA), appCtx)

    private fun onError(error: BarcodeError) {
        resultHandler?.setListener(error)
        resultHandler = null
        // Pops the transaction that BarcodePlugin added, which removes this fragment; onDestroy
        // then finds resultHandler null.
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun onSuccess(result: BarcodeResult) {
        resultHandler?.setOptions(result)
        resultHandler = null
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun setKeepScreenOn(window: Window, keepOn: Boolean) {
        if (keepOn) {
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
