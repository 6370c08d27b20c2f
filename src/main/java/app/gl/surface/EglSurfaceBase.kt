/*
 * Holds one EGLSurface for an EglCore and routes make-current and presentation-time calls for it
 * through that core.
 */
package app.gl.surface

import android.opengl.EGL14
import android.opengl.EGLSurface
import app.graphics.gl.core.EglCore

/**
 * Common base class for EGL surfaces.
 */
abstract class EglSurfaceBase protected constructor(protected val eglCore: EglCore, protected var eglSurface: EGLSurface) {
    private var width = -1
    private var height = -1

    fun makeCurrent() {
        eglCore.makeCurrent(eglSurface)
    }
    fun setPresentationTime(nsecs: Long) {
        eglCore.setPresentationTime(eglSurface, nsecs)
    }

    open fun release() {
        eglCore.releaseSurface(eglSurface)
        // After release, makeCurrent and setPresentationTime pass EGL_NO_SURFACE instead of the
        // released handle.
        eglSurface = EGL14.EGL_NO_SURFACE
        width = -1
        height = -1
    }

    companion object {
        private val TAG = EglSurfaceBase::class.java.simpleName
    }
}
