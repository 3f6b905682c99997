package io.github.dortalor.coui.kmp.basic

import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

/**
 * Brush that returns the same fixed shader regardless of the requested size.
 */
internal class FixedShaderBrush(private val shader: Shader) : ShaderBrush() {
    /**
     * Ignoring size means a resize never creates a new shader.
     */
    override fun createShader(size: Size): Shader = shader
}
