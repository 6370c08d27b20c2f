/*
 * Stand-in for CameraX (androidx.camera:camera-lifecycle), class
 * androidx.camera.lifecycle.ProcessCameraProvider.
 *
 * Why: no CameraX artifact is served, and the JVM has no camera; the camera here is the still
 * image camera of androidx.camera.core.StillCamera. As in CameraX, use cases bound to a lifecycle
 * owner run while its lifecycle is at least STARTED, stop on ON_STOP and are unbound on
 * ON_DESTROY; binding happens on the main thread.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.StillCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** Use cases bound per lifecycle owner, each with the observer that drives them. */
    private final Map<LifecycleOwner, LifecycleCamera> cameras = new LinkedHashMap<>();

    private ProcessCameraProvider() {
    }

    /** The process's provider; the still camera needs no set-up, so the future is already done. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // The context is ignored here; CameraX uses it to initialize before the future completes.
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    /**
     * Returns nothing here, while CameraX's bindToLifecycle returns the bound Camera.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        checkMainThread();
        Integer lensFacing = selector.getLensFacing();
        if (lensFacing != null && lensFacing != StillCamera.LENS_FACING) {
            throw new IllegalArgumentException(
                    "Provided camera selector unable to resolve a camera for the given use case");
        }
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException(
                    "Trying to create LifecycleCamera with destroyed lifecycle.");
        }
        for (UseCase useCase : useCases) {
            for (Map.Entry<LifecycleOwner, LifecycleCamera> bound : cameras.entrySet()) {
                if (bound.getKey() != owner && bound.getValue().useCases.contains(useCase)) {
                    throw new IllegalStateException(
                            "Use case " + useCase + " already bound to a different lifecycle.");
                }
            }
        }
        LifecycleCamera camera = cameras.get(owner);
        if (camera == null) {
            camera = new LifecycleCamera(owner);
            cameras.put(owner, camera);
            owner.getLifecycle().addObserver(camera);
        }
        camera.add(Arrays.asList(useCases));
    }

    public void unbindAll() {
        checkMainThread();
        for (LifecycleCamera camera : new ArrayList<>(cameras.values())) {
            unbind(camera);
        }
    }

    private void unbind(LifecycleCamera camera) {
        camera.setActive(false);
        camera.useCases.clear();
        camera.owner.getLifecycle().removeObserver(camera);
        cameras.remove(camera.owner);
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }

    /** The camera as one lifecycle owner sees it: its use cases run while it is started. */
    private final class LifecycleCamera implements LifecycleEventObserver {

        final LifecycleOwner owner;
        final List<UseCase> useCases = new ArrayList<>();
        private boolean active;

        LifecycleCamera(LifecycleOwner owner) {
            this.owner = owner;
        }

        void add(List<UseCase> added) {
            for (UseCase useCase : added) {
                if (!useCases.contains(useCase)) {
                    useCases.add(useCase);
                    if (active) {
                        StillCamera.activate(useCase);
                    }
                }
            }
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                setActive(true);
            }
        }

        void setActive(boolean on) {
            if (active == on) {
                return;
            }
            active = on;
            for (UseCase useCase : useCases) {
                if (on) {
                    StillCamera.activate(useCase);
                } else {
                    StillCamera.deactivate(useCase);
                }
            }
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                setActive(true);
            } else if (event == Lifecycle.Event.ON_STOP) {
                setActive(false);
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(this);
            }
        }
    }
}
