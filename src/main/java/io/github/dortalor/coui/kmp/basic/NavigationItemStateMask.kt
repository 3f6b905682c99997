/*
 * Draws a rounded hover highlight and a rounded focus highlight behind a navigation item, fading
 * each in and out with a spring. A launched effect collects the interaction source, tracks which
 * hover and focus interactions are still open, and animates two progress values between 0 and 1. A
 * remembered draw block reads those values at draw time and paints one rounded rectangle for each
 * value above zero. Disabling the item snaps both values to zero.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlinx.coroutines.launch

/**
 * Passed to the spring and used as the visibility threshold of both progress animatables.
 */
private const val NAVIGATION_ITEM_MASK_THRESHOLD = 0.001f

private val NavigationItemMaskSpring = TouchMotion.spring(
    0.3f,
    0f,
    NAVIGATION_ITEM_MASK_THRESHOLD,
)

@Composable
fun Modifier.navigationItemStateMask(
    interactionSource: InteractionSource,
    enabled: Boolean,
    cornerRadius: Dp,
    horizontalInset: Dp = 0.dp,
): Modifier {
    val hoverProgress = remember {
        Animatable(0f, NAVIGATION_ITEM_MASK_THRESHOLD)
    }
    val focusProgress = remember {
        Animatable(0f, NAVIGATION_ITEM_MASK_THRESHOLD)
    }
    val hoverColor = COUITheme.colorScheme.hover
    val focusColor = COUITheme.colorScheme.focus

    // A change of source or enabled restarts the effect, which cancels the old collection and any
    // animations launched in its scope.
    LaunchedEffect(interactionSource, enabled) {
        if (!enabled) {
            hoverProgress.snapTo(0f)
            focusProgress.snapTo(0f)
            return@LaunchedEffect
        }

        // These lists hold the open interactions, so overlapping hovers or focuses fade out only
        // when the last one ends. An Exit or Unfocus whose start is not listed removes nothing.
        val hovers = mutableListOf<HoverInteraction.Enter>()
        val focuses = mutableListOf<FocusInteraction.Focus>()
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is HoverInteraction.Enter -> {
                    hovers += interaction
                    // Launched as a child so the collection keeps running. A later animateTo on
                    // the same animatable cancels this one.
                    launch {
                        hoverProgress.animateTo(1f, NavigationItemMaskSpring)
                    }
                }

                is HoverInteraction.Exit -> {
                    hovers.remove(interaction.enter)
                    if (hovers.isEmpty()) {
                        launch {
                            hoverProgress.animateTo(0f, NavigationItemMaskSpring)
                        }
                    }
                }

                is FocusInteraction.Focus -> {
                    focuses += interaction
                    launch {
                        focusProgress.animateTo(1f, NavigationItemMaskSpring)
                    }
                }

                is FocusInteraction.Unfocus -> {
                    focuses.remove(interaction.focus)
                    if (focuses.isEmpty()) {
                        launch {
                            focusProgress.animateTo(0f, NavigationItemMaskSpring)
                        }
                    }
                }
            }
        }
    }

    // Keys rebuild the block only when geometry or colors change. The progress values are read
    // inside the draw lambda, so animation frames cause a redraw without recomposition.
    val drawStateMask = remember(
        hoverProgress,
        focusProgress,
        horizontalInset,
        cornerRadius,
        hoverColor,
        focusColor,
    ) {
        val drawBlock: DrawScope.() -> Unit = {
            val hoverAlpha = hoverProgress.value.coerceIn(0f, 1f)
            val focusAlpha = focusProgress.value.coerceIn(0f, 1f)
            if (hoverAlpha > 0f || focusAlpha > 0f) {
                val inset = horizontalInset.toPx()
                // If the inset exceeds half the width, the mask width clamps to zero.
                val maskWidth = (size.width - inset * 2f).coerceAtLeast(0f)
                val maskSize = Size(maskWidth, size.height)
                val maskOffset = Offset(inset, 0f)
                // The radius is capped at half the shorter side. For example, a width of 100px
                // with an 8px inset gives 84px, and with a height of 40px a 24px radius becomes
                // 20px, turning the ends into semicircles.
                val radius = cornerRadius.toPx().coerceAtMost(maskSize.minDimension / 2f)
                val radiusSize = CornerRadius(radius, radius)

                if (hoverAlpha > 0f) {
                    drawRoundRect(
                        color = hoverColor,
                        topLeft = maskOffset,
                        size = maskSize,
                        cornerRadius = radiusSize,
                        alpha = hoverAlpha,
                    )
                }
                // Focus is drawn after hover, so it lies on top when both are showing.
                if (focusAlpha > 0f) {
                    drawRoundRect(
                        color = focusColor,
                        topLeft = maskOffset,
                        size = maskSize,
                        cornerRadius = radiusSize,
                        alpha = focusAlpha,
                    )
                }
            }
        }
        drawBlock
    }

    return this.drawBehind(drawStateMask)
}
