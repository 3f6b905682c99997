/*
 * Groups the four runtime shaders used for the track, indicator edge and spotlight.
 */
package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.shader.RuntimeShader

internal class SegmentShaders(
    val trackShadow: RuntimeShader,
    val trackEdge: RuntimeShader,
    val indicatorEdge: RuntimeShader,
    val spotLight: RuntimeShader
)
