/*
 * Private holder grouping three runtime shaders: shadow pass, edge pass and spotlight.
 */
package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.shader.RuntimeShader

private class ChipTabShaders(
    val shadowPass: RuntimeShader,
    val edgePass: RuntimeShader,
    val spotLight: RuntimeShader,
)
