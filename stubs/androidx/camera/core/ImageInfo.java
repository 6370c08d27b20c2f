/*
 * Stand-in for CameraX (androidx.camera:camera-core), interface androidx.camera.core.ImageInfo
 * (see StillCamera for why): facts of one analysis frame.
 */
package androidx.camera.core;

/**
 * CameraX's ImageInfo also has getTimestamp; this one has only the rotation.
 */
public interface ImageInfo {

    /** The clockwise rotation that makes the frame upright for the use case's target rotation. */
    int getRotationDegrees();
}
