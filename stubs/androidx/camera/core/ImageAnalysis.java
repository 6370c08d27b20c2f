/*
 * Stand-in for CameraX (androidx.camera:camera-core), class androidx.camera.core.ImageAnalysis
 * (see StillCamera for why). While active, each camera frame goes to the analyzer on the executor
 * given, as a YUV_420_888 ImageProxy; as with CameraX's default keep-only-latest strategy, frames
 * that come while the analyzer still holds an unclosed one are dropped.
 */
package androidx.camera.core;


import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOut;

    private ImageAnalysis(int targetRotation) {
        super(targetRotation);
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void onFrame(StillCamera.Frame frame) {
        Executor frameExecutor;
        Analyzer frameAnalyzer;
        synchronized (this) {
            // Frames arriving while one is out are dropped. CameraX's keep-only-latest strategy
            // instead holds the newest frame and delivers it on close.
            if (analyzer == null || frameOut) {
                return;
            }
            frameOut = true;
            frameExecutor = executor;
            frameAnalyzer = analyzer;
        }
        ImageProxy proxy = new FrameProxy(frame.newImage(), relativeRotationDegrees());
        try {
            frameExecutor.execute(() -> frameAnalyzer.analyze(proxy));
        } catch (RejectedExecutionException e) {
            // The analyzer's executor is shut down: the frame is dropped.
            proxy.close();
        }
    }

    private synchronized void frameClosed() {
        frameOut = false;
    }

    /** The frame handed to the analyzer; closing it frees the analyzer for the next frame. */
    private final class FrameProxy implements ImageProxy, ImageInfo {

        private final StillCamera.FrameImage image;
        private final int rotationDegrees;
        private boolean closed;

        FrameProxy(StillCamera.FrameImage image, int rotationDegrees) {
            this.image = image;
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public android.media.Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return rotationDegrees;
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            image.close();
            frameClosed();
        }
    }

    public static final class Builder extends UseCase.Builder<ImageAnalysis> {

        @Override
        public ImageAnalysis build() {
            return new ImageAnalysis(targetRotation);
        }
    }
}
