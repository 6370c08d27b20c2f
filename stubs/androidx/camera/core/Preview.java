/*
 * Stand-in for CameraX (androidx.camera:camera-core), class androidx.camera.core.Preview (see
 * StillCamera for why). While active, it shows the camera's frame through its surface provider
 * (a PreviewView's), on the main thread, each time the frame changes.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public final class Preview extends UseCase {

    /**
     * Where the preview shows frames. CameraX hands its provider a surface to render into; the
     * stand-in hands it the frame's bitmap, on the main thread.
     */
    public interface SurfaceProvider {
        void onFrameAvailable(Bitmap frame);
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile SurfaceProvider surfaceProvider;
    private Bitmap shown;

    private Preview(int targetRotation) {
        super(targetRotation);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        synchronized (this) {
            this.surfaceProvider = surfaceProvider;
            shown = null;
        }
    }

    @Override
    void onFrame(StillCamera.Frame frame) {
        SurfaceProvider provider;
        synchronized (this) {
            provider = surfaceProvider;
            // A bitmap is posted once, unlike CameraX's continuous stream; setting a new provider
            // resets this.
            if (provider == null || shown == frame.bitmap) {
                return;
            }
            shown = frame.bitmap;
        }
        mainThread.post(() -> provider.onFrameAvailable(frame.bitmap));
    }

    public static final class Builder extends UseCase.Builder<Preview> {

        @Override
        public Preview build() {
            return new Preview(targetRotation);
        }
    }
}
