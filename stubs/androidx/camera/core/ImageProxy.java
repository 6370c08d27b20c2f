/*
 * Stand-in for CameraX (androidx.camera:camera-core), interface androidx.camera.core.ImageProxy
 * (see StillCamera for why): one analysis frame. Closing it gives the frame back to the camera;
 * until then ImageAnalysis drops newer frames (CameraX's keep-only-latest strategy).
 */
package androidx.camera.core;

import android.media.Image;

/**
 * This lacks CameraX's getWidth, getHeight, getFormat and getPlanes; read them through getImage.
 */
public interface ImageProxy extends AutoCloseable {

    /** The frame as a YUV_420_888 android.media.Image. */
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
