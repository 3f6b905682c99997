/*
 * Draws an install button that becomes a horizontal progress bar, or, for the Circle style, a
 * fixed rounded square with an arrow or pause icon that cross-fade. One interaction source drives
 * a press animation running from 0 to 1. That value shrinks the drawn capsule by an inset, dims
 * its colors through fillColor and scales the label, and optional haptics listen on the same
 * source. Progress is clamped, spring-animated and turned by progressClip into a horizontal clip.
 * The filled capsule and a second label copy are both drawn through that clip, so the label
 * changes color exactly at the fill edge. scaleLightness converts a color to HSL and scales its
 * lightness.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.anim.folmeSpring
import io.github.dortalor.coui.kmp.squircle.drawSquircleRect
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * Install button and installation progress.
 *
 * When in [InstallLoadState.Idle], this is a button; while [InstallLoadState.Loading] or
 * [InstallLoadState.Paused], [progress] is shown with the fill as the progress bar;
 * [InstallLoadState.Failed] keeps the solid fill.
 *
 * Styles other than [InstallLoadStyle.Circle] take their width from the current language
 * (Chinese or not); [InstallLoadStyle.Circle] uses a fixed rounded square instead.
 *
 * @param text Text displayed on the button.
 * @param onClick Called when the button is clicked.
 * @param state Button state.
 * @param progress Progress in the range `0f..1f`, used while [Loading] or [Paused] and clamped
 * outside that range.
 * @param enabled Whether the button responds to input. Press-scaling animation is also disabled when false.
 * @param hapticFeedbackEnabled Whether to provide haptic feedback when pressed.
 * @param style Visual density style. [InstallLoadStyle.Circle] renders a fixed rounded square
 * and ignores [progress].
 * @param colors Progress colors.
 * @param textStyle Text style for the button content.
 * @param interactionSource Touch interaction source. A new one is created when null.
 */
@Composable
fun InstallLoadProgress(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    state: InstallLoadState = InstallLoadState.Idle,
    progress: Float = 0f,
    enabled: Boolean = true,
    hapticFeedbackEnabled: Boolean = false,
    style: InstallLoadStyle = InstallLoadStyle.Small,
    colors: InstallLoadProgressColors = InstallLoadProgressDefaults.installLoadProgressColors(),
    textStyle: TextStyle = COUITheme.textStyles.buttonM,
    interactionSource: MutableInteractionSource? = null,
) {
    // A caller-supplied source lets outside code observe or emit presses; otherwise one is
    // remembered for the lifetime of this composition.
    val pressedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isPressed by pressedInteractionSource.collectIsPressedAsState()

    // Press value, 0 at rest and 1 fully pressed; it is read inside draw and graphicsLayer
    // lambdas, so its changes redraw without recomposing.
    val pressedProgress = remember { Animatable(0f) }
    // Restarts whenever pressed or enabled changes, cancelling any running tween; disabling snaps
    // straight to rest, so a disabled button never keeps a half-pressed frame.
    LaunchedEffect(isPressed, enabled) {
        if (!enabled) {
            pressedProgress.snapTo(0f)
        } else if (isPressed) {
            pressedProgress.animateTo(1f, tween(PressDurationMillis, easing = MoveEase))
        } else if (pressedProgress.value != 0f) {
            pressedProgress.animateTo(0f, tween(ReleaseDurationMillis, easing = MoveEase))
        }
    }

    // While pressed, the inset never drops below the minimum fraction.
    val frozenInset = {
        val animatedProgress = pressedProgress.value
        if (isPressed && enabled) {
            // Example: on a quick tap where the tween has only reached 0.03, the inset uses
            // MinPressInsetFraction instead; after release it follows the raw value back down to
            // 0.
            max(animatedProgress, MinPressInsetFraction)
        } else {
            animatedProgress
        }
    }

    if (hapticFeedbackEnabled) {
        // rememberUpdatedState lets the long-running collector below call the latest haptic
        // callback without restarting.
        val performHaptic by rememberUpdatedState(rememberCouiHaptic())
        LaunchedEffect(pressedInteractionSource) {
            // Every Press and every Release fires haptics, including a release after a long hold;
            // Cancel interactions match no branch and do nothing.
            pressedInteractionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> performHaptic(CouiHapticEffect.Press)
                    is PressInteraction.Release -> performHaptic(CouiHapticEffect.Small)
                }
            }
        }
    }

    // Out-of-range input such as 1.3f or -0.2f becomes 1f or 0f before both the animation and the
    // semantics use it.
    val safeProgress = progress.coerceIn(0f, 1f)
    // The drawn fill follows this spring toward safeProgress, while semantics report safeProgress
    // directly.
    val animatedProgress by animateFloatAsState(
        targetValue = safeProgress,
        animationSpec = InstallProgressSpring,
    )
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Only Loading and Paused draw the partial fill, the second label and the progress semantics.
    val isProgressVisible = state == InstallLoadState.Loading || state == InstallLoadState.Paused
    // Failed, and Idle with the Large style, draw the whole capsule in progressColor with
    // onProgressContentColor text; every other case uses trackColor and contentColor.
    val isFilled = state == InstallLoadState.Failed ||
        (state == InstallLoadState.Idle && style == InstallLoadStyle.Large)
    val language = Locale.current.language
    // Only the language code is compared, so any zh locale, whatever its region or script, picks
    // the Chinese width.
    val isChinese = language.equals("zh", ignoreCase = true)
    val buttonWidth = InstallLoadProgressDefaults.width(style, isChinese)
    val buttonHeight = InstallLoadProgressDefaults.height(style)

    // Circle style uses its own fixed rounded-square composition.
    if (style == InstallLoadStyle.Circle) {
        // The haptics collector was started above this branch, so it still applies here; progress
        // and textStyle are not passed on.
        InstallLoadCircle(
            text = text,
            onClick = onClick,
            state = state,
            enabled = enabled,
            colors = colors,
            pressedInteractionSource = pressedInteractionSource,
            pressedProgress = { pressedProgress.value },
            modifier = modifier,
        )
        return
    }

    Box(
        modifier = modifier
            .size(buttonWidth, buttonHeight)
            .semantics {
                // Progress info is set only while the bar is visible; in Idle and Failed the node
                // exposes just the Button role and the text.
                if (isProgressVisible) {
                    progressBarRangeInfo = ProgressBarRangeInfo(safeProgress, 0f..1f)
                }
            }
            .clickable(
                interactionSource = pressedInteractionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val squircle = isSquircleEnabled()
        Canvas(Modifier.matchParentSize()) {
            // Colors use the raw press value, while the inset uses frozenInset, so the shape can
            // jump to the minimum inset while the colors dim gradually.
            val progressFraction = pressedProgress.value
            // Example: at full press frozenInset is 1, so inset is 0.05, and a 100 by 40 px canvas
            // gives p = (5, 2).
            val inset = INSET_FRACTION * frozenInset()
            val p = Offset(size.width * inset, size.height * inset)
            val brightness = InstallLoadProgressDefaults.pressedBrightness

            // The brightness factor runs from 1 at rest to pressedBrightness at full press; with a
            // brightness of 0.9 at half press, 1 - 0.1 * 0.5 = 0.95.
            val progressColor = colors.fillColor(
                colors.progressColor,
                enabled,
                1f - (1f - brightness) * progressFraction,
            )
            val trackColor = colors.fillColor(
                colors.trackColor,
                enabled,
                1f - (1f - brightness) * progressFraction,
            )

            // The base capsule is drawn first, and the progress layer goes over it inside a clip,
            // so the unfilled part keeps the base color.
            drawCapsule(p, if (isFilled) progressColor else trackColor, squircle)

            if (isProgressVisible) {
                // Example in LTR with width 100, p.x 5 and progress 0.5: filled width is 5 + 90 *
                // 0.5 = 50, so the clip spans 0..50.
                val (left, right) = progressClip(p.x, animatedProgress, isRtl)
                clipRect(left = left, top = 0f, right = right, bottom = size.height) {
                    drawCapsule(p, progressColor, squircle)
                }
            }
        }
        // Base label in the base text color; while progress is visible, the clipped copy below
        // covers its filled part.
        Text(
            text = text,
            modifier = Modifier
                .padding(horizontal = InstallLoadProgressDefaults.textPadding)
                .graphicsLayer {
                    // Goes linearly from 1 to PressedTextScale as the raw press value goes from 0
                    // to 1, scaling about the layer's center, which is the graphicsLayer default.
                    val textScale = 1f + (PressedTextScale - 1f) * pressedProgress.value
                    scaleX = textScale
                    scaleY = textScale
                },
            color = if (isFilled) colors.onProgressContentColor else colors.contentColor,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = textStyle,
        )

        // Second label clipped to the same range as the fill, so text over the filled part is
        // drawn in onProgressContentColor and the rest shows the base label.
        if (isProgressVisible) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawWithContent {
                        // The width-based inset equals p.x in the Canvas, and the clip only needs
                        // the horizontal inset.
                        val p = INSET_FRACTION * size.width * frozenInset()
                        val (left, right) = progressClip(p, animatedProgress, isRtl)
                        clipRect(left = left, top = 0f, right = right, bottom = size.height) {
                            this@drawWithContent.drawContent()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = text,
                    modifier = Modifier
                        .padding(horizontal = InstallLoadProgressDefaults.textPadding)
                        .graphicsLayer {
                            val textScale = 1f + (PressedTextScale - 1f) * pressedProgress.value
                            scaleX = textScale
                            scaleY = textScale
                        },
                    color = colors.onProgressContentColor,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = textStyle,
                )
            }
        }
    }
}

/**
 * Draws the Circle style as a fixed-size rounded square; the background is trackColor only in Idle
 * and progressColor otherwise, dimmed by the press value, and the icon is pause only while Loading
 * and the arrow in every other state.
 */
@Composable
private fun InstallLoadCircle(
    text: String,
    onClick: () -> Unit,
    state: InstallLoadState,
    enabled: Boolean,
    colors: InstallLoadProgressColors,
    pressedInteractionSource: MutableInteractionSource,
    pressedProgress: () -> Float,
    modifier: Modifier = Modifier,
) {
    // A state change cross-fades from the outgoing icon to the incoming one.
    val targetIcon = if (state == InstallLoadState.Loading) CircleIcon.Pause else CircleIcon.Arrow
    // activeIcon fades in and outgoingIcon fades out; both start equal, so nothing fades on first
    // composition.
    var activeIcon by remember { mutableStateOf(targetIcon) }
    var outgoingIcon by remember { mutableStateOf(targetIcon) }
    // iconSwap is the incoming icon's alpha; it starts at 1, so the first icon shows fully.
    val iconSwap = remember { Animatable(1f) }
    LaunchedEffect(targetIcon) {
        // Also covers the first run, where the target already matches activeIcon.
        if (targetIcon == activeIcon) return@LaunchedEffect
        // A reversal picks the outgoing icon back up mid-fade, so it continues smoothly
        // instead of jumping back to fully opaque.
        val startAt = if (targetIcon == outgoingIcon) 1f - iconSwap.value else 0f
        outgoingIcon = activeIcon
        activeIcon = targetIcon
        // Example: arrow to pause is interrupted at swap 0.3 (pause 0.3, arrow 0.7) and then
        // reversed to arrow; startAt is 0.7, so arrow keeps alpha 0.7 and pause keeps 0.3.
        iconSwap.snapTo(startAt)
        // A new target cancels this tween and restarts the effect from the current swap value.
        iconSwap.animateTo(1f, tween(ReleaseDurationMillis, easing = MoveEase))
    }

    val backgroundColor = if (state == InstallLoadState.Idle) colors.trackColor else colors.progressColor
    // Each path is parsed once for this composition instance and reused on every frame.
    val arrowPath = remember { CircleArrowPathData.toCirclePath() }
    val pausePath = remember { CirclePausePathData.toCirclePath() }
    val squircle = isSquircleEnabled()
    Canvas(
        modifier = modifier
            .size(InstallLoadProgressDefaults.circleSize)
            .semantics {
                contentDescription = text
            }
            .clickable(
                interactionSource = pressedInteractionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
    ) {
        val brightness = InstallLoadProgressDefaults.pressedBrightness
        // Same interpolation as the capsule colors: 1 at rest, pressedBrightness at full press.
        val brightnessFraction = 1f + (brightness - 1f) * pressedProgress()
        // circleRadius is half the square's side, and the square is centered in the canvas
        // whatever the canvas size.
        val halfRect = InstallLoadProgressDefaults.circleRadius.toPx()
        val fillColor = colors.fillColor(backgroundColor, enabled, brightnessFraction)

        drawSquircleRect(
            fillColor,
            InstallLoadProgressDefaults.circleCornerRadius.toPx(),
            Offset(center.x - halfRect, center.y - halfRect),
            Size(halfRect * 2f, halfRect * 2f),
            COUIRoundCorner.unspecifiedWeight,
            squircleEnabled = squircle,
        )
        val circleIconColor = if (state == InstallLoadState.Idle) colors.contentColor else colors.onProgressContentColor
        val swap = iconSwap.value
        // The outgoing icon is drawn only mid-fade, with the complementary alpha, so the two
        // alphas always sum to 1.
        if (swap < 1f) {
            drawCircleIcon(
                icon = if (outgoingIcon == CircleIcon.Pause) pausePath else arrowPath,
                color = circleIconColor,
                alpha = 1f - swap,
            )
        }
        drawCircleIcon(
            icon = if (activeIcon == CircleIcon.Pause) pausePath else arrowPath,
            color = circleIconColor,
            alpha = swap,
        )
    }
}

/**
 * Centers the icon and maps the 36 by 42 path viewport onto 12 by 14 dp; both ratios are 1/3 dp
 * per unit, so the icon keeps its proportions.
 */
private fun DrawScope.drawCircleIcon(icon: Path, color: Color, alpha: Float) {
    // Nothing to draw when fully transparent.
    if (alpha <= 0f) return
    val iconWidth = CircleIconWidth.toPx()
    val iconHeight = CircleIconHeight.toPx()
    translate(center.x - iconWidth / 2f, center.y - iconHeight / 2f) {
        // Scaling about the origin after translating keeps the path's top-left corner at the
        // translated point.
        scale(
            scaleX = iconWidth / CircleIconViewportWidth,
            scaleY = iconHeight / CircleIconViewportHeight,
            pivot = Offset.Zero,
        ) {
            drawPath(icon, color, alpha)
        }
    }
}

private fun String.toCirclePath(): Path {
    val path = PathParser().parsePathString(this).toPath()
    // With EvenOdd, areas enclosed an even number of times by the path's contours are left
    // unfilled.
    path.fillType = PathFillType.EvenOdd
    return path
}

/**
 * Insets the rect by the offset on every side and uses half its height as corner radius, giving
 * fully round ends; at zero inset it fills the whole canvas.
 */
private fun DrawScope.drawCapsule(inset: Offset, color: Color, squircle: Boolean) {
    val capsuleSize = Size(
        width = size.width - inset.x * 2f,
        height = size.height - inset.y * 2f,
    )
    drawSquircleRect(
        color,
        capsuleSize.height / 2f,
        inset,
        capsuleSize,
        COUIRoundCorner.unspecifiedWeight,
        squircleEnabled = squircle,
    )
}

/**
 * Returns the left and right edges of the filled region, measured from the outer edge rather than
 * the inset. At progress 0 the clip ends exactly where the capsule begins, so no fill shows, and
 * at 1 it spans the full width. In RTL the same width is measured from the right.
 */
private fun DrawScope.progressClip(
    inset: Float,
    progress: Float,
    isRtl: Boolean,
): Pair<Float, Float> {
    val filledWidth = inset + (size.width - inset * 2f) * progress
    return if (isRtl) {
        // Example: width 100 and filled width 50 give 50..100.
        size.width - filledWidth to size.width
    } else {
        0f to filledWidth
    }
}

/**
 * Converts RGB to HSL, multiplies the lightness by factor and clamps it to 0..1, keeping hue,
 * saturation and alpha; e.g. factor 0.9 on lightness 0.5 gives 0.45.
 */
internal fun Color.scaleLightness(factor: Float): Color {
    val red = this.red
    val green = this.green
    val blue = this.blue
    val maximum = max(red, max(green, blue))
    val minimum = min(red, min(green, blue))
    val originalLightness = (maximum + minimum) / 2f
    val chroma = maximum - minimum
    // Greys have no hue, and the saturation formula below would divide 0 by 0 at lightness 0 or 1,
    // so a grey is returned directly.
    if (chroma == 0f) {
        return Color.hsl(
            hue = 0f,
            saturation = 0f,
            lightness = (originalLightness * factor).coerceIn(0f, 1f),
            alpha = this.alpha,
        )
    }
    // Example: pure red (1, 0, 0) has lightness 0.5 and chroma 1, so saturation is 1 / (1 - 0) =
    // 1.
    val saturation = chroma / (1f - abs(2f * originalLightness - 1f))
    // The largest channel picks the 60-degree sector; only the red case can go negative, since
    // Kotlin's % keeps the dividend's sign, e.g. (1, 0, 0.5) gives -0.5.
    val hueSector = when (maximum) {
        red -> ((green - blue) / chroma) % 6f
        green -> ((blue - red) / chroma) + 2f
        else -> ((red - green) / chroma) + 4f
    }
    // Negative sectors get 6 added, so -0.5 becomes 5.5 and the hue becomes 330.
    val hue = 60f * hueSector.let { if (it != 0f && sign(it) != sign(6f)) it + 6f else it }
    return Color.hsl(
        hue = hue,
        saturation = saturation.coerceIn(0f, 1f),
        lightness = (originalLightness * factor).coerceIn(0f, 1f),
        alpha = this.alpha,
    )
}

/**
 * Fraction of the width and height removed from each side at full press.
 */
private const val INSET_FRACTION = 0.05f
/**
 * Floor applied to the press value for the inset while the button is held and enabled.
 */
private const val MinPressInsetFraction = 0.099999994f
private const val PressedTextScale = 0.92f
private const val PressDurationMillis = 200
private const val ReleaseDurationMillis = 340

private val CircleIconWidth = 12.dp
private val CircleIconHeight = 14.dp
private const val CircleIconViewportWidth = 36f
private const val CircleIconViewportHeight = 42f

/**
 * Drives the fill's approach to the clamped progress value.
 */
private val InstallProgressSpring: SpringSpec<Float> = folmeSpring(1f, 1f, 0.001f)

// Easing shared by the move animations of this and other components (press, release, fold,
// expand, index).
internal val MoveEase = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/**
 * Path data in the 36 by 42 viewport, parsed once per composition by toCirclePath.
 */
private const val CircleArrowPathData =
    "M 20 34.2 L 31.6 22.5 C 32.4 21.7 33.6 21.7 34.4 22.5 C 35.2 23.3 35.2 24.5 34.4 25.3 " +
        "L 20.8 39.1 C 19.2 40.7 16.7 40.7 15.1 39.1 L 1.6 25.5 C 0.8 24.7 0.8 23.5 1.6 22.7 " +
        "C 2.4 21.9 3.6 21.9 4.4 22.7 L 16 34.2 L 16 4 C 16 2.9 16.9 2 18 2 C 19.1 2 20 2.9 20 4 L 20 34.2 Z"

private const val CirclePausePathData =
    "M 12 8 L 12 34 C 12 35.1 11.1 36 10 36 C 8.9 36 8 35.1 8 34 L 8 8 " +
        "C 8 6.9 8.9 6 10 6 C 11.1 6 12 6.9 12 8 Z M 28 8 L 28 34 C 28 35.1 27.1 36 26 36 " +
        "C 24.9 36 24 35.1 24 34 L 24 8 C 24 6.9 24.9 6 26 6 C 27.1 6 28 6.9 28 8 Z"
