/*
 * Splits one shader setup into a shadow-only pass and an edge-only pass by zeroing the other flag,
 * and names overlay as the edge blend mode.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.BlendMode

import io.github.dortalor.coui.kmp.shader.RuntimeShader

val frameworkEdgeBlendMode: BlendMode = BlendMode.Overlay

fun splitFrameworkStroke(shadowPass: RuntimeShader, edgePass: RuntimeShader) {
    shadowPass.setFloatUniform("u_edge", 0f)
    edgePass.setFloatUniform("u_shadow", 0f)
}
