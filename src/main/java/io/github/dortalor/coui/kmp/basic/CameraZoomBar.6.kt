package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

/**
 * Outermost band first; the alphas scale buttonShadowColor's own alpha.
 */
private val ButtonShadowAlphas = floatArrayOf(0.016f, 0.015f, 0.033f, 0.067f)

/**
 * A cross-shaped zoom step button: the minus form draws one horizontal bar, the plus form
 * adds the vertical one. A tap steps once; a long press starts holding.
 * Disabled, it takes no gestures.
 */
@Composable
private fun ZoomStepButton(
    plus: Boolean,
    enabled: Boolean,
    onStep: () -> Unit,
    onHoldStart: () -> Unit,
    onHoldEnd: () -> Unit,
    colors: CameraZoomBarColors,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val buttonAlpha = remember { Animatable(1f) }
    // Gestures and the semantics may outlive the lambdas passed in, so they always call
    // through these up-to-date holders.
    val currentOnStep by rememberUpdatedState(onStep)
    val currentOnHoldStart by rememberUpdatedState(onHoldStart)
    val currentOnHoldEnd by rememberUpdatedState(onHoldEnd)
    Canvas(
        modifier
            .size(CameraZoomBarDefaults.buttonSize)
            .graphicsLayer { alpha = buttonAlpha.value }
            .semantics {
                role = Role.Button
                // When disabled, no click action is exposed to accessibility services.
                if (enabled) onClick { currentOnStep(); true }
            }
            .pointerInput(enabled) {
                // pointerInput is keyed on enabled, so toggling it restarts this block and a
                // disabled button installs no detector.
                if (!enabled) return@pointerInput
                // Reset whenever the block restarts, so a hold end is only ever sent after this
                // button's own long press started it.
                var holding = false
                detectTapGestures(
                    onLongPress = {
                        holding = true
                        currentOnHoldStart()
                    },
                    onPress = {
                        scope.launch {
                            buttonAlpha.animateTo(0.4f)
                        }
                        tryAwaitRelease()
                        if (holding) {
                            // Cleared before the callback, so the next press starts from a
                            // non-holding state.
                            holding = false
                            currentOnHoldEnd()
                        }
                        scope.launch {
                            buttonAlpha.animateTo(1f)
                        }
                    },
                    onTap = { currentOnStep() },
                )
            },
    ) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val halfLength = CameraZoomBarDefaults.buttonCrossLength.toPx() / 2f
        val halfWidth = CameraZoomBarDefaults.buttonCrossWidth.toPx() / 2f
        val shadowStep = CameraZoomBarDefaults.buttonShadowStep.toPx()
        // Faded shadow: stacked widened bars, darker toward the cross.
        ButtonShadowAlphas.forEachIndexed { index, bandAlpha ->
            val expand = shadowStep * (ButtonShadowAlphas.size - index)
            val shadow = colors.buttonShadowColor.copy(
                alpha = colors.buttonShadowColor.alpha * bandAlpha,
            )
            drawCrossBar(center, halfLength + expand, halfWidth + expand, true, shadow)
            if (plus) {
                drawCrossBar(center, halfLength + expand, halfWidth + expand, false, shadow)
            }
        }
        // Drawn after the shadow loop so the icon sits on top.
        drawCrossBar(center, halfLength, halfWidth, true, colors.buttonIconColor)
        if (plus) {
            drawCrossBar(center, halfLength, halfWidth, false, colors.buttonIconColor)
        }
    }
}

private fun DrawScope.drawCrossBar(
    center: Offset,
    halfLength: Float,
    halfWidth: Float,
    horizontal: Boolean,
    color: Color,
) {
    // A horizontal bar spans the length along x; a vertical one along y.
    val barHalfWidth = if (horizontal) halfLength else halfWidth
    val barHalfHeight = if (horizontal) halfWidth else halfLength
    drawRoundRect(
        color = color,
        topLeft = Offset(center.x - barHalfWidth, center.y - barHalfHeight),
        size = Size(barHalfWidth * 2f, barHalfHeight * 2f),
        cornerRadius = CornerRadius(halfWidth, halfWidth),
    )
}
