/*
 * Draws circular hover, focus and press layers under a component's content, driven by its
 * InteractionSource. rememberCircularPressIndication keeps one factory per radius and colour set.
 * Compose asks that factory for a draw node, which first fills in any unspecified hover and focus
 * colours. Once attached, the node collects interactions, drops repeated ones, and starts
 * animations whose jobs it keeps so that a later animation cancels or waits on the earlier one.
 * Each frame, draw reads the animated values and paints the layers before the content.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.StateLayerAnimator
import io.github.dortalor.coui.kmp.utils.defaultFocusLayerColor
import io.github.dortalor.coui.kmp.utils.defaultHoverLayerColor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The press circle starts at 60% of the radius and grows to the full radius.
 */
internal const val RippleStartRadiusFraction = 0.6f

/**
 * Fade-in ends at 75 ms, well before the 225 ms growth ends; fade-out takes 150 ms once release
 * may start.
 */
internal const val RippleFadeInDurationMillis = 75
internal const val RippleGrowDurationMillis = 225
internal const val RippleFadeOutDurationMillis = 150

/**
 * Keyed on all four arguments, so a new factory is built only when one of them changes.
 */
@Composable
fun rememberCircularPressIndication(
    radius: Dp,
    color: Color = COUITheme.colorScheme.press,
    hoverColor: Color = COUITheme.colorScheme.hover,
    focusColor: Color = COUITheme.colorScheme.focus,
): Indication = remember(radius, color, hoverColor, focusColor) {
    CircularPressIndication(radius, color, hoverColor, focusColor)
}

class CircularPressIndication(
    private val radius: Dp,
    private val color: Color,
    private val hoverColor: Color = Color.Unspecified,
    private val focusColor: Color = Color.Unspecified
) : IndicationNodeFactory {

    override fun create(interactionSource: InteractionSource): DelegatableNode {
        // A press colour brighter than mid luminance is read as a dark theme: white (luminance 1)
        // gives true, and an unspecified colour gives false.
        val isDark = color.isSpecified && color.luminance() > 0.5f
        val actualHoverColor = if (hoverColor.isSpecified) hoverColor else defaultHoverLayerColor(isDark)
        val actualFocusColor = if (focusColor.isSpecified) focusColor else defaultFocusLayerColor(isDark)
        return CircularPressIndicationNode(
            interactionSource,
            radius,
            color,
            actualHoverColor,
            actualFocusColor
        )
    }

    /**
     * Hashes the raw, unresolved colours, matching equals, so equal factories let Compose keep the
     * existing node.
     */
    override fun hashCode(): Int {
        var result = radius.hashCode()
        result = 31 * result + color.hashCode()
        result = 31 * result + hoverColor.hashCode()
        result = 31 * result + focusColor.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CircularPressIndication) return false
        return radius == other.radius &&
                color == other.color &&
                hoverColor == other.hoverColor &&
                focusColor == other.focusColor
    }

    private class CircularPressIndicationNode(
        private val interactionSource: InteractionSource,
        private val radius: Dp,
        private val color: Color,
        private val hoverColor: Color,
        private val focusColor: Color,
    ) : Modifier.Node(), DrawModifierNode {

        private val alpha = Animatable(0f)
        /**
         * Multiplier on the radius for the press circle, running from 0.6 up to 1.
         */
        private val growth = Animatable(RippleStartRadiusFraction)

        private val hoverLayer = StateLayerAnimator()
        private val focusLayer = StateLayerAnimator()
        /**
         * Latest animation job for each layer, kept so the next change can cancel or await it.
         */
        private var hoverJob: Job? = null
        private var focusJob: Job? = null
        private var pressJob: Job? = null

        override fun onAttach() {
            coroutineScope.launch {
                // These flags are local to this collector and drop repeated events; for example, a
                // second Press before any Release starts no new ripple.
                var isPressed = false
                var isHovered = false
                var isFocused = false
                interactionSource.interactions.collect { interaction ->
                    when (interaction) {
                        is PressInteraction.Press -> {
                            if (!isPressed) {
                                isPressed = true
                                press()
                            }
                        }
                        is PressInteraction.Release, is PressInteraction.Cancel -> {
                            if (isPressed) {
                                isPressed = false
                                release()
                            }
                        }
                        is HoverInteraction.Enter -> {
                            if (!isHovered) {
                                isHovered = true
                                hoverJob = animateLayer(hoverJob, hoverLayer, 1f)
                            }
                        }
                        is HoverInteraction.Exit -> {
                            if (isHovered) {
                                isHovered = false
                                hoverJob = animateLayer(hoverJob, hoverLayer, 0f)
                            }
                        }
                        is FocusInteraction.Focus -> {
                            if (!isFocused) {
                                isFocused = true
                                focusJob = animateLayer(focusJob, focusLayer, 1f)
                            }
                        }
                        is FocusInteraction.Unfocus -> {
                            if (isFocused) {
                                isFocused = false
                                focusJob = animateLayer(focusJob, focusLayer, 0f)
                            }
                        }
                    }
                }
            }
        }

        private fun animateLayer(currentJob: Job?, layer: StateLayerAnimator, alpha: Float): Job {
            // Cancelling the old animation stops two animateTo calls from driving the same layer
            // at once.
            currentJob?.cancel()
            return coroutineScope.launch { layer.animateTo(alpha) }
        }

        private fun press() {
            pressJob?.cancel()
            pressJob = coroutineScope.launch {
                // Snapping back resets a ripple that was still fading, so each press starts small
                // and transparent.
                growth.snapTo(RippleStartRadiusFraction)
                alpha.snapTo(0f)
                // Growth runs in a child coroutine, so pressJob completes only after both the 75
                // ms fade-in and the 225 ms growth.
                launch { growth.animateTo(1f, tween(RippleGrowDurationMillis, easing = FastOutSlowInEasing)) }
                alpha.animateTo(1f, tween(RippleFadeInDurationMillis, easing = LinearEasing))
            }
        }

        private fun release() {
            // Joining rather than cancelling shows the full ripple even on a quick tap: released
            // at 50 ms, it fades from 225 ms to 375 ms. A new press cancels this release job
            // instead.
            val previousJob = pressJob
            pressJob = coroutineScope.launch {
                previousJob?.join()
                alpha.animateTo(0f, tween(RippleFadeOutDurationMillis, easing = LinearEasing))
            }
        }

        override fun ContentDrawScope.draw() {
            val size = radius.toPx()
            
            // 绘制 Hover 层
            val hoverAlpha = hoverLayer.value
            if (hoverAlpha > 0f) {
                drawCircle(hoverColor, size, center, hoverAlpha.coerceIn(0f, 1f))
            }

            // 绘制 Focus 层
            val focusAlpha = focusLayer.value
            if (focusAlpha > 0f) {
                drawCircle(focusColor, size, center, focusAlpha.coerceIn(0f, 1f))
            }

            // 绘制 Press 层
            val pressAlpha = alpha.value
            if (pressAlpha > 0f) {
                // For a 20 dp radius at density 2, the press circle grows from 24 px to 40 px.
                drawCircle(color, size * growth.value, center, pressAlpha.coerceIn(0f, 1f))
            }

            // Content is drawn last, so all three layers sit underneath it.
            drawContent()
        }
    }
}
