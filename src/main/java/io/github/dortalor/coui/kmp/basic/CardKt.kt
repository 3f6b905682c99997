/*
 * Builds card containers: a plain card, and an interactive card that adds press feedback (tint,
 * sink scale or tilt) and click handling on top of a shared BasicCard that draws the fill, an
 * optional shadow and the content color. The interactive Card merges three press signals from one
 * MutableInteractionSource (pressed, touch enter/exit and held-down) into isPressActive. That flag
 * drives a tint Animatable and the sink scale, and BasicCard reads the animated value lazily while
 * drawing through pressProgress. Shadows can be clipped flush on chosen sides, and
 * cardListPositionOf maps an index in a list to a position.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.couiPressScale
import io.github.dortalor.coui.kmp.interfaces.HoldDownObserver
import io.github.dortalor.coui.kmp.interfaces.collectIsHeldDownAsState
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.COUITouchInteraction
import io.github.dortalor.coui.kmp.utils.PressFeedbackType
import io.github.dortalor.coui.kmp.utils.TiltFeedback
import io.github.dortalor.coui.kmp.utils.couiTouchFeedback
import io.github.dortalor.coui.kmp.utils.pressable

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** How far the shadow clip extends past the sides that are not hidden. */
private const val CARD_SHADOW_CLIP_REACH = 100_000f

/**
 * Opacity given to the Shadow; cardShadow replaces the shadow color's own alpha with 1, so the
 * strength comes from this value.
 */
private const val CARD_SHADOW_ALPHA = 0.53333336f

/** Shadow blur radius as a fraction of the shadow size. */
private const val CARD_SHADOW_RADIUS_PER_SIZE = 0.62f

/**
 * A damping ratio of 1 is critically damped, so the tint rises and falls without overshoot; both
 * directions use this spring.
 */
private val CardPressFeedbackSpring = spring<Float>(
    dampingRatio = 1f,
    stiffness = 438.65f,
)

/**
 * Tint progress that a short tap must reach before it starts to fade.
 */
private val PressedTintMinVisibleProgress = 0.7f

/**
 * Non-interactive card: pressedColor is left at its default, so BasicCard never tints it.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = CardDefaults.cornerRadius,
    insideMargin: PaddingValues = CardDefaults.insideMargin,
    colors: CardColors = CardDefaults.defaultColors(),
    shadow: CardShadow? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    BasicCard(
        color = colors.color,
        contentColor = colors.contentColor,
        modifier = modifier,
        cornerRadius = cornerRadius,
        shadow = shadow,
    ) {
        Column(modifier = Modifier.padding(insideMargin)) {
            content()
        }
    }
}

/**
 * Interactive card: press feedback is chosen by pressFeedbackType, and clicks are handled only
 * when a callback is given.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = CardDefaults.cornerRadius,
    insideMargin: PaddingValues = CardDefaults.insideMargin,
    colors: CardColors = CardDefaults.defaultColors(),
    shadow: CardShadow? = null,
    pressFeedbackType: PressFeedbackType = PressFeedbackType.Tint,
    showIndication: Boolean = false,
    holdDownState: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One source is shared by combinedClickable, couiTouchFeedback, HoldDownObserver and
    // pressable, so every press signal below reads the same stream.
    val interactionSource = remember { MutableInteractionSource() }
    // The remembered clickable modifier is not keyed on the lambdas, so it calls through these
    // updated states to reach the latest callbacks.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongPress by rememberUpdatedState(onLongPress)

    // holdDownState is handed to the shared source here and read back below through
    // collectIsHeldDownAsState, where it joins isPressActive.
    HoldDownObserver(
        triggerBoolean = holdDownState,
        interactionSource = interactionSource,
    )

    // Only Tilt creates a TiltFeedback; it is recreated whenever the type changes.
    val tiltFeedback = remember(pressFeedbackType) {
        when (pressFeedbackType) {
            PressFeedbackType.Tilt -> TiltFeedback()
            PressFeedbackType.None,
            PressFeedbackType.Tint,
            PressFeedbackType.Sink,
                -> null
        }
    }
    val tintEnabled = pressFeedbackType == PressFeedbackType.Tint
    val isPressed by interactionSource.collectIsPressedAsState()
    val isTouched by interactionSource.collectCardTouchedAsState()
    val isHeldDown by interactionSource.collectIsHeldDownAsState()
    // Any one signal keeps the press active; for example, after a finger lifts, a true
    // holdDownState keeps the card tinted.
    val isPressActive = isPressed || isTouched || isHeldDown
    val tintFeedback = remember { Animatable(0f) }
    // The effect restarts on every change of either key and cancels the running animation, so a
    // release interrupts the press-in and a new press interrupts the release.
    LaunchedEffect(tintEnabled, isPressActive) {
        if (!tintEnabled) {
            // Snapping to 0 means switching away from Tint leaves no tint behind.
            tintFeedback.snapTo(0f)
        } else if (isPressActive) {
            tintFeedback.animateTo(1f, CardPressFeedbackSpring)
        } else {
            // A value of 0 means nothing was tinted, so there is nothing to release.
            if (tintFeedback.value > 0f) {
                // A short tap still tints up to the minimum visible progress before releasing.
                if (tintFeedback.value < PressedTintMinVisibleProgress) {
                    // Example: a release at 0.3 keeps animating toward 1 and stops at the first
                    // frame at or above 0.7, then fades to 0. A release at 0.8 skips straight to
                    // the fade.
                    try {
                        tintFeedback.animateTo(1f, CardPressFeedbackSpring) {
                            if (value >= PressedTintMinVisibleProgress) {
                                // Throwing from the per-frame block ends animateTo early, and the
                                // catch below absorbs it so the fade still runs.
                                throw CardPressTintThresholdReached()
                            }
                        }
                    } catch (_: CardPressTintThresholdReached) {
                        // Threshold reached; release from here.
                    }
                }
                tintFeedback.animateTo(0f, CardPressFeedbackSpring)
            }
        }
    }
    val sinkEnabled = pressFeedbackType == PressFeedbackType.Sink
    // The scale is applied only for Sink.
    val scaleModifier = if (sinkEnabled) {
        Modifier.couiPressScale(pressed = isPressActive)
    } else {
        Modifier
    }
    // pressable receives the source only for Tilt or Sink, and null otherwise.
    val feedbackInteractionSource =
        if (tiltFeedback != null || sinkEnabled) interactionSource else null
    val indicationToUse = if (showIndication) LocalIndication.current else null
    // With neither callback set, no clickable modifier is added.
    val clickable = onClick != null || onLongPress != null

    // The key uses onLongPress != null because switching onLongClick between null and a lambda
    // changes the gesture handling, while changes to the lambda itself go through
    // currentOnLongPress.
    val clickableModifier = remember(clickable, onLongPress != null, indicationToUse) {
        if (clickable) {
            Modifier
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = indicationToUse,
                    onLongClick = if (onLongPress != null) {
                        { currentOnLongPress?.invoke() }
                    } else {
                        null
                    },
                    onClick = { currentOnClick?.invoke() },
                )
                .couiTouchFeedback(interactionSource = interactionSource)
        } else {
            Modifier
        }
    }

    // Scale and tilt sit on the outer modifier ahead of the shadow and surface, so they transform
    // the whole card. The clickable is on the inner Column before its padding, so the touch area
    // includes insideMargin.
    BasicCard(
        modifier = modifier
            .then(scaleModifier)
            .pressable(
                interactionSource = feedbackInteractionSource,
                feedback = tiltFeedback,
            ),
        color = colors.color,
        contentColor = colors.contentColor,
        cornerRadius = cornerRadius,
        shadow = shadow,
        pressedColor = if (tintEnabled) colors.pressedColor else colors.color,
        pressProgress = { tintFeedback.value },
    ) {
        Column(
            modifier = Modifier
                .then(clickableModifier)
                .padding(insideMargin),
        ) {
            content()
        }
    }
}

/**
 * 轻量卡片内容容器。
 */
@Composable
private fun BasicCard(
    color: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = CardDefaults.cornerRadius,
    shadow: CardShadow? = null,
    pressedColor: Color = color,
    pressProgress: () -> Float = { 0f },
    content: @Composable () -> Unit,
) {
    // No shadow is built when shadow is null or its size is 0 dp or less.
    val shadowMod = if (shadow != null && shadow.size > 0.dp) {
        val squircleEnabled = isSquircleEnabled()
        // The shape matches the corner weight that squircleSurface uses, so the shadow follows the
        // surface outline. It is rebuilt only when the radius, the shadow or the squircle setting
        // changes.
        remember(cornerRadius, shadow, squircleEnabled) {
            val shape: Shape = if (squircleEnabled) {
                SquircleShape(cornerRadius, COUIRoundCorner.Normal.weight)
            } else {
                RoundedCornerShape(cornerRadius)
            }
            Modifier.cardShadow(shadow, shape)
        }
    } else {
        Modifier
    }

    // Tinting is on only when the two colors differ.
    val tintingEnabled = pressedColor != color
    val tintModifier = if (tintingEnabled) {
        Modifier.drawBehind {
            // Example: with progress 0.5, the fill is halfway between color and pressedColor;
            // values outside 0..1 are clamped.
            val progress = pressProgress().coerceIn(0f, 1f)
            drawRect(if (progress > 0f) lerp(color, pressedColor, progress) else color)
        }
    } else {
        Modifier
    }

    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // When tinting, the fill is drawn by tintModifier instead of the surface.
        val cardBackgroundColor = if (tintingEnabled) Color.Transparent else color
        // Order matters: the shadow is drawn before the surface fill, and the tint comes after the
        // surface.
        Box(
            modifier = modifier
                .semantics { isTraversalGroup = true }
                .then(shadowMod)
                .squircleSurface(
                    cardBackgroundColor,
                    cornerRadius,
                    COUIRoundCorner.Normal.weight,
                )
                .then(tintModifier),
            propagateMinConstraints = true,
        ) {
            content()
        }
    }
}

/**
 * Example: with count 3, index 0 is Head, 1 is Middle and 2 is Tail; count 1 gives Full; any index
 * outside the range, or a count of 0 or less, gives None.
 */
fun cardListPositionOf(index: Int, count: Int): CardListPosition {
    if (count <= 0 || index !in 0 until count) return CardListPosition.None
    return when {
        count == 1 -> CardListPosition.Full
        index == 0 -> CardListPosition.Head
        index == count - 1 -> CardListPosition.Tail
        else -> CardListPosition.Middle
    }
}

/**
 * The angle is in degrees, with x using sin and y using cos, so 0 degrees pushes the shadow
 * straight down by offset and 90 degrees pushes it right. The blur radius is size times 0.62, so a
 * 10 dp shadow blurs 6.2 dp.
 */
private fun Modifier.cardShadow(shadow: CardShadow, shape: Shape): Modifier {
    val angleRadians = shadow.angle * PI / 180.0
    val radius = shadow.size * CARD_SHADOW_RADIUS_PER_SIZE
    val shadowColor = shadow.color.copy(alpha = 1f)
    val offset = DpOffset(
        x = shadow.offset * sin(angleRadians).toFloat(),
        y = shadow.offset * cos(angleRadians).toFloat(),
    )
    val elevationShadow = Shadow(
        radius = radius,
        color = shadowColor,
        alpha = CARD_SHADOW_ALPHA,
        offset = offset,
    )
    val hasSideMask = shadow.hideLeft ||
            shadow.hideTop ||
            shadow.hideRight ||
            shadow.hideBottom

    return this
        .then(
            if (hasSideMask) {
                // This clip comes before dropShadow in the chain, so drawContent includes the
                // shadow. Hidden sides are cut at the card's edge, and the other sides extend far
                // enough that they are not cut.
                Modifier.drawWithContent {
                    clipRect(
                        left = if (shadow.hideLeft) 0f else -CARD_SHADOW_CLIP_REACH,
                        top = if (shadow.hideTop) 0f else -CARD_SHADOW_CLIP_REACH,
                        right = if (shadow.hideRight) {
                            size.width
                        } else {
                            size.width + CARD_SHADOW_CLIP_REACH
                        },
                        bottom = if (shadow.hideBottom) {
                            size.height
                        } else {
                            size.height + CARD_SHADOW_CLIP_REACH
                        },
                    ) {
                        this@drawWithContent.drawContent()
                    }
                }
            } else {
                Modifier
            },
        )
        .dropShadow(
            shape = shape,
            shadow = elevationShadow,
        )
}

@Composable
private fun InteractionSource.collectCardTouchedAsState(): State<Boolean> {
    val touchState = remember { mutableStateOf(false) }
    // Keyed on the source, so a new source starts with an empty list.
    LaunchedEffect(this) {
        val touchInteractions = mutableListOf<COUITouchInteraction.Enter>()

        interactions.collect { interaction ->
            when (interaction) {
                is COUITouchInteraction.Enter -> touchInteractions.add(interaction)
                is COUITouchInteraction.Exit -> touchInteractions.remove(interaction.enter)
            }
            // The state updates after every interaction, including ones that are neither Enter nor
            // Exit, and keeps its value in that case.
            touchState.value = touchInteractions.isNotEmpty()
        }
    }
    return touchState
}
