/*
 * Stand-in for CameraX (androidx.camera:camera-core), class androidx.camera.core.AspectRatio.
 *
 * Why: no CameraX artifact is served, and a camera device does not exist on the JVM; the CameraX
 * stand-in is a camera device that feeds a still image (see StillCamera). The ratio constants
 * with CameraX's values.
 */
package androidx.camera.core;

public final class AspectRatio {

    public static final int RATIO_4_3 = 0;
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
