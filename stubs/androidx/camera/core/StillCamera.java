/*
 * Stand-in for CameraX (androidx.camera:*): the camera device.
 *
 * Why: no CameraX artifact is served, and the JVM has no camera. The stand-in has one back camera
 * (sensor orientation 0) that "sees" a still image: while use cases are bound to a started
 * lifecycle (ProcessCameraProvider), it produces a frame of that image about 30 times a second,
 * shown by a bound Preview and handed to a bound ImageAnalysis's analyzer as YUV_420_888.
 *
 * The image: the Bitmap given to setFrame (a test sets it), else the image file named by the
 * system property "camerax.still.image" (decoded with BitmapFactory). With neither, the camera
 * produces no frames. Setting another Bitmap changes what the camera sees from the next frame on.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class StillCamera {

    /** System property naming the image file the camera sees when no Bitmap is set. */
    public static final String IMAGE_PROPERTY = "camerax.still.image";

    /** The one camera's lens facing. */
    public static final int LENS_FACING = CameraSelector.LENS_FACING_BACK;

    static final int SENSOR_ORIENTATION_DEGREES = 0;

    private static final String TAG = "StillCamera";
    private static final long FRAME_INTERVAL_MS = 33;

    private static final Set<UseCase> ACTIVE = new CopyOnWriteArraySet<>();

    private static volatile Bitmap frameBitmap;
    private static String decodedPath;
    private static Bitmap decodedBitmap;
    private static Frame lastFrame;

    private static ScheduledExecutorService cameraThread;
    private static ScheduledFuture<?> frameLoop;

    private StillCamera() {
    }

    /** Sets the image the camera sees; null returns to the image file of the system property. */
    public static void setFrame(Bitmap bitmap) {
        frameBitmap = bitmap;
    }

    /** Starts feeding the use case (its lifecycle started); the camera runs while any is fed. */
    public static synchronized void activate(UseCase useCase) {
        ACTIVE.add(useCase);
        if (frameLoop == null) {
            if (cameraThread == null) {
                cameraThread = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r, "CameraX-still-camera");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            frameLoop = cameraThread.scheduleAtFixedRate(StillCamera::produceFrame, 0,
                    FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Stops feeding the use case; the camera stops when none is left. */
    public static synchronized void deactivate(UseCase useCase) {
        ACTIVE.remove(useCase);
        if (ACTIVE.isEmpty() && frameLoop != null) {
            frameLoop.cancel(false);
            frameLoop = null;
        }
    }

    private static void produceFrame() {
        try {
            Frame frame = currentFrame();
            if (frame == null) {
                return;
            }
            for (UseCase useCase : ACTIVE) {
                useCase.onFrame(frame);
            }
        } catch (RuntimeException e) {
            // A failing frame must not stop the camera (the scheduler would drop the loop).
            Log.e(TAG, "Frame failed", e);
        }
    }

    /** The frame of the image the camera sees now, converted once per image. */
    private static synchronized Frame currentFrame() {
        Bitmap bitmap = frameBitmap != null ? frameBitmap : imageFileBitmap();
        if (bitmap == null) {
            return null;
        }
        if (lastFrame == null || lastFrame.bitmap != bitmap) {
            lastFrame = new Frame(bitmap);
        }
        return lastFrame;
    }

    private static Bitmap imageFileBitmap() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            return null;
        }
        if (!path.equals(decodedPath)) {
            decodedPath = path;
            decodedBitmap = BitmapFactory.decodeFile(path);
            if (decodedBitmap == null) {
                Log.e(TAG, "Cannot decode the camera image " + path);
            }
        }
        return decodedBitmap;
    }

    /** One image as the camera's frame: the bitmap and its YUV 4:2:0 planes (BT.601, full range). */
    static final class Frame {

        final Bitmap bitmap;
        private final int width;
        private final int height;
        private final byte[] y;
        private final byte[] u;
        private final byte[] v;

        Frame(Bitmap bitmap) {
            this.bitmap = bitmap;
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            y = new byte[width * height];
            u = new byte[chromaWidth * chromaHeight];
            v = new byte[chromaWidth * chromaHeight];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int pixel = argb[row * width + col];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    y[row * width + col] = clamp(0.299 * r + 0.587 * g + 0.114 * b);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int chroma = (row / 2) * chromaWidth + col / 2;
                        u[chroma] = clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                        v[chroma] = clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                    }
                }
            }
        }

        /** A new android.media.Image of this frame, stamped now. */
        FrameImage newImage() {
            int chromaWidth = (width + 1) / 2;
            return new FrameImage(width, height, System.nanoTime(), new FramePlane[] {
                    new FramePlane(y, width),
                    new FramePlane(u, chromaWidth),
                    new FramePlane(v, chromaWidth),
            });
        }

        private static byte clamp(double value) {
            return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
        }
    }

    /** A YUV_420_888 frame image over read-only planes. */
    static final class FrameImage extends Image {

        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(int width, int height, long timestamp, Plane[] planes) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            throwISEIfImageIsInvalid();
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            throwISEIfImageIsInvalid();
            return width;
        }

        @Override
        public int getHeight() {
            throwISEIfImageIsInvalid();
            return height;
        }

        @Override
        public long getTimestamp() {
            throwISEIfImageIsInvalid();
            return timestamp;
        }

        /** The frame is not transformed (buffer transform 0). */
        @Override
        public int getTransform() {
            throwISEIfImageIsInvalid();
            return 0;
        }

        /** Freeze scaling, the mode of camera output (SCALING_MODE_FREEZE = 0). */
        @Override
        public int getScalingMode() {
            throwISEIfImageIsInvalid();
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes.clone();
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    /** One plane, pixel stride 1, rows of rowStride bytes. */
    private static final class FramePlane extends Image.Plane {

        private final byte[] data;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            // This stays readable after the image is closed, unlike a platform Image plane, whose
            // getBuffer then throws IllegalStateException.
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
