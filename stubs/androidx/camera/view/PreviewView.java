/*
 * Stand-in for CameraX (androidx.camera:camera-view), class androidx.camera.view.PreviewView.
 *
 * Why: no CameraX artifact is served and the JVM has no camera (see
 * androidx.camera.core.StillCamera). The view shows what a bound Preview hands its surface
 * provider: the still camera's frame, in an ImageView filling the view (CameraX's default
 * FILL_CENTER scale).
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    /** How CameraX would render the preview (SurfaceView or TextureView). */
    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }

    private final ImageView frameView;
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    /**
     * The mode is only stored here. CameraX uses it to choose SurfaceView or TextureView, while
     * this stub always draws into an ImageView.
     */
    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    /** The provider to hand to Preview.setSurfaceProvider; it shows each frame in this view. */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return frameView::setImageBitmap;
    }
}
