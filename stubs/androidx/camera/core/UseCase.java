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

    /** What the builders of the use cases share. */
    public abstract static class Builder<T extends UseCase> {

        /**
         * When unset, this stays ROTATION_0. CameraX instead defaults to the default display's
         * rotation when the use case is built.
         */
        int targetRotation = Surface.ROTATION_0;

        /**
         * The still camera has one output size, so the ratio chooses no resolution; it is accepted
         * as CameraX accepts it.
         */
        public Builder<T> setTargetAspectRatio(int aspectRatio) {
            if (aspectRatio != AspectRatio.RATIO_4_3 && aspectRatio != AspectRatio.RATIO_16_9) {
                throw new IllegalArgumentException("Unknown aspect ratio: " + aspectRatio);
            }
            return this;
        }

        public Builder<T> setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public abstract T build();
    }
}
