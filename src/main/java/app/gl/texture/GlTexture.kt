/*
 * Creates or adopts a GL texture name and binds it to a chosen unit and target, by default
 * GL_TEXTURE0 and the external OES target. Only a freshly generated texture gets its filter and
 * clamp-to-edge wrap parameters; an adopted textureId is used as given. bind selects the unit
 * before binding, and unbind clears the target and resets the active unit to GL_TEXTURE0.
 */
package app.gl.texture

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.otaliastudios.opengl.core.Egloo
import com.otaliastudios.opengl.core.GlBindable
import com.otaliastudios.opengl.core.use

/**
 * Creates a GL-texture and allows binding and unbinding it.
 */
class GlTexture private constructor(private val textureUnit: Int, val target: Int, textureId: Int?, width: Int?, height: Int?, format: Int?) : GlBindable {

    constructor(textureUnit: Int = GLES20.GL_TEXTURE0, target: Int = GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId: Int? = null) : this(textureUnit, target, textureId, null, null, null)

    /**
     * A new name is generated only when none is passed in; this initializer is declared before the
     * init block, so the name exists before that block binds it.
     */
    val textureId = textureId ?: run {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        Egloo.checkGlError("glGenTextures")
        textures[0]
    }

    init {
        if (textureId == null) {
            // Parameter setup runs with this texture bound (and unbinds it after), so it applies
            // to this texture.
            use {
                // Storage is allocated, with null pixel data, only when width, height and format
                // are all given; the public constructor passes none of them.
                if (width != null && height != null && format != null) {
                    GLES20.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null)
                }
                GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
                GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                Egloo.checkGlError("glTexParameter")
            }
        }
    }

    fun delete() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    override fun unbind() {
        GLES20.glBindTexture(target, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        Egloo.checkGlError("unbind")
    }

    override fun bind() {
        GLES20.glActiveTexture(textureUnit)
        GLES20.glBindTexture(target, textureId)
        Egloo.checkGlError("bind")
    }
}
