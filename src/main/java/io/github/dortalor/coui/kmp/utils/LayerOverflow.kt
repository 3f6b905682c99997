/*
 * Lets a graphics layer draw past its node's bounds without changing the size the parent sees.
 * graphicsLayerWithOverflow places the layer between layerOverflowOuter, which grows the layer by
 * o pixels on each side, and layerOverflowInner, which shrinks the content back by the same
 * amount, so the content keeps its place; Shadow.layerOverflow estimates that amount for a shadow.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import kotlin.math.abs
import kotlin.math.max

private const val SHADOW_REACH_PER_RADIUS = 1.75f

internal fun Modifier.layerOverflowOuter(overflow: Dp): Modifier =
    if (overflow <= 0.dp) this
    else layout { measurable, constraints ->
        val o = overflow.roundToPx()
        // The layer is measured 2o larger each way, reported 2o smaller and shifted up-left by o,
        // so it overhangs the reported box by o on every side.
        val p = measurable.measure(constraints.offset(horizontal = o * 2, vertical = o * 2))
        layout(p.width - o * 2, p.height - o * 2) { p.place(-o, -o) }
    }

internal fun Modifier.layerOverflowInner(overflow: Dp): Modifier =
    if (overflow <= 0.dp) this
    else layout { measurable, constraints ->
        val o = overflow.roundToPx()
        val p = measurable.measure(constraints.offset(horizontal = -o * 2, vertical = -o * 2))
        layout(p.width + o * 2, p.height + o * 2) { p.place(o, o) }
    }

internal fun Modifier.graphicsLayerWithOverflow(
    overflow: Dp,
    block: GraphicsLayerScope.() -> Unit,
): Modifier =
    if (overflow <= 0.dp) graphicsLayer(block)
    else this
        .layerOverflowOuter(overflow)
        .graphicsLayer {
            block()
            val o = overflow.roundToPx().toFloat()
            val boxW = size.width
            val boxH = size.height
            if (boxW > 0f && boxH > 0f) {
                val ox = transformOrigin.pivotFractionX
                val oy = transformOrigin.pivotFractionY
                // Remaps the pivot onto the inner content box: with boxW 120 and o 10, a fraction
                // of 0 becomes 10/120 and 0.5 stays 60/120.
                transformOrigin = TransformOrigin(
                    pivotFractionX = (o + ox * (boxW - o * 2)) / boxW,
                    pivotFractionY = (o + oy * (boxH - o * 2)) / boxH,
                )
            }
        }
        .layerOverflowInner(overflow)

/**
 * With radius 8dp, spread 2dp and offset (3, -6) in dp, the overflow is 14 + 2 + 6 = 22dp.
 */
internal fun Shadow.layerOverflow(): Dp =
    radius * SHADOW_REACH_PER_RADIUS + spread +
        max(abs(offset.x.value), abs(offset.y.value)).dp
