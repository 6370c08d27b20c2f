/*
 * Creates the EGL window surface from an Android Surface at construction and, when releaseSurface
 * is set, also releases that Surface once the EGL surface is released.
 */
package app.gl.surface

import android.view.Surface
import app.graphics.gl.core.EglCore

/**
 * EGLSurface created from a Surface.
 */
open class WindowEglSurface(
    eglCore: EglCore,
    surface: Surface,
    private val releaseSurface: Boolean,
) : EglSurfaceBase(eglCore, eglCore.createWindowSurface(surface)) {

    private var surface: Surface? = surface

    override fun release() {
        super.release()
        if (releaseSurface) {
            surface?.release()
            surface = null
        }
    }

    val isValid: Boolean
        get() = eglCore.isSurfaceValid(eglSurface)
}
