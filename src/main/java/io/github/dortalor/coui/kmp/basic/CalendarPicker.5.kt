package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection

// Chevron button that steps the calendar forward or back.
// It draws the chevron, applies the fade and press feedback, and mirrors the glyph for right-to-left layouts.
@Composable
private fun CalendarChevronButton(
    forward: Boolean,
    visible: Boolean,
    enabled: Boolean,
    fade: () -> Float,
    color: Color,
    pressIndication: Indication,
    onClick: () -> Unit,
) {
    // The path points left, so it is flipped when exactly one of forward or RTL holds. Forward in
    // LTR points right; forward in RTL keeps pointing left.
    val mirror = forward != (LocalLayoutDirection.current == LayoutDirection.Rtl)
    // 透明度在 graphicsLayer lambda 中读取：只在绘制阶段取值，不触发该按钮的重组。
    val fadeLayer: GraphicsLayerScope.() -> Unit = remember(visible, fade) {
        { alpha = if (visible) fade() else 0f }
    }
    val labelSemantics: SemanticsPropertyReceiver.() -> Unit = remember(forward) {
        {
            contentDescription = if (forward) {
                "Next month"
            } else {
                "Previous month"
            }
        }
    }
    // The fade layer wraps the click indication, so the ripple fades too. Padding comes after
    // clickable, so the touch area includes it. A hidden button keeps its space but takes no
    // clicks.
    Box(
        modifier = Modifier
            .graphicsLayer(fadeLayer)
            .clickable(
                interactionSource = null,
                indication = pressIndication,
                enabled = visible && enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(labelSemantics)
            .padding(CalendarPickerDefaults.ChevronPadding)
            .size(CalendarPickerDefaults.ChevronSize),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            withTransform({
                // The mirror runs before the 24-unit scale, so it flips about the real canvas
                // center.
                scale(scaleX = if (mirror) -1f else 1f, scaleY = 1f, pivot = center)
            }) {
                // The chevron path is laid out in a 24x24 viewport.
                withTransform({
                    scale(
                        scaleX = size.width / 24f,
                        scaleY = size.height / 24f,
                        pivot = Offset.Zero,
                    )
                }) {
                    // The stroke width is in viewport units. At 48px wide it scales by 2, giving
                    // 2.8px.
                    drawPath(
                        path = ChevronPath,
                        color = color,
                        style = Stroke(width = 1.4f, cap = StrokeCap.Round),
                    )
                }
            }
        }
    }
}

/**
 * The apex is at x=10 in a 24x24 box, so the unflipped chevron points left.
 */
private val ChevronPath = Path().apply {
    moveTo(14f, 8f)
    lineTo(10f, 12f)
    lineTo(14f, 16f)
}
