package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.shader.RuntimeShader

/**
 * Groups three runtime shaders named for shadow, edge and spotlight passes.
 */
internal class FloatingToolbarShaders(
    val shadowPass: RuntimeShader,
    val edgePass: RuntimeShader,
    val spotLight: RuntimeShader,
)
