/*
 * Stand-in for CameraX (androidx.camera:camera-core), class androidx.camera.core.UseCase (see
 * StillCamera for why): what a use case bound to the camera does with each frame the camera
 * produces while it is active.
 */
package androidx.camera.core;

import android.view.Surface;

public abstract class UseCase {

    private final int targetRotation;

    UseCase(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    /** Called on the camera's thread for every frame while the use case is active. */
    abstract void onFrame(StillCamera.Frame frame);

    /**
     * CameraX's relative rotation for a back camera: sensor orientation minus the target
     * rotation's degrees.
     */
    int relativeRotationDegrees() {
        int targetDegrees;
        switch (targetRotation) {
            case Surface.ROTATION_90:
                targetDegrees = 90;
                break;
            case Surface.ROTATION_180:
                targetDegrees = 180;
                break;
            case Surface.ROTATION_270:
                targetDegrees = 270;
                break;
            default:
                targetDegrees = 0;
                break;
        }
        return (StillCamera.SENSOR_ORIENTATION_DEGREES - targetDegrees + 360) % 360;
    }
}
