package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import kotlin.math.min

// Draws a shadow pass and an edge pass under the label content, using the capsule stroke preset.
@Composable
private fun Modifier.fabLabelMaterialStroke(isDark: Boolean): Modifier {
    val cardShader = remember { RuntimeShader(ShadowEdgeShader.source) }
    // Separate shader instances let the card and content passes each keep their own uniforms, and
    // remember keeps both across recompositions.
    val contentShader = remember { RuntimeShader(ShadowEdgeShader.source) }
    val params = if (isDark) {
        ShadowEdgePresets.ContentCapsule1Dark
    } else {
        ShadowEdgePresets.ContentCapsule1Light
    }
    return this.drawWithCache {
        val width = size.width
        val height = size.height
        // Half the shorter side gives a full capsule, e.g. 120 x 40 gives a corner of 20.
        val corner = min(width, height) / 2f
        configureFloatingNavigationBarEdge(cardShader, width, height, corner, params)
        configureFloatingNavigationBarEdge(contentShader, width, height, corner, params)
        val commonArray = ShadowEdgeShader.commonArray(width, height, corner, FabCornerWeight)
        cardShader.setFloatUniform("u_commonArray", commonArray)
        contentShader.setFloatUniform("u_commonArray", commonArray)
        cardShader.splitFrameworkStroke(contentShader)
        val cardBrush = cardShader.asBrush()
        val contentBrush = contentShader.asBrush()
        onDrawWithContent {
            drawRect(brush = cardBrush)
            // The content pass is blended over the card pass, so the card rect must be drawn
            // first.
            drawRect(brush = contentBrush, blendMode = frameworkEdgeBlendMode)
            // Content is drawn last so the label sits above both passes.
            drawContent()
        }
    }
}
