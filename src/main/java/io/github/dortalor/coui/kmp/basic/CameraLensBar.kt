package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.utils.CouiHapticFeedbackType
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * A camera lens switcher with one disc per label.
 *
 * The selected disc grows, its label crossfades to the selected content colour and shifts
 * left to make room for a trailing `×` glyph that fades in after it.
 */
@Composable
fun CameraLensBar(
    labels: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    radius: Dp = CameraLensBarDefaults.Radius,
    selectedRadius: Dp = CameraLensBarDefaults.SelectedRadius,
    itemSpacing: Dp = CameraLensBarDefaults.ItemSpacing,
    textSize: Dp = CameraLensBarDefaults.TextSize,
    colors: CameraLensBarColors = CameraLensBarDefaults.cameraLensBarColors(),
) {
    // An empty list would make `lensCount - 1` negative, and every `coerceIn(0, lensCount - 1)`
    // below would then have an empty range, so the check fails early with a readable message.
    require(labels.isNotEmpty()) { "CameraLensBar needs at least one lens" }
    val lensCount = labels.size

    val density = LocalDensity.current
    val haptic = rememberCouiHaptic()
    val scope = rememberCoroutineScope()
    val textMeasurer = rememberTextMeasurer()
    val latestOnSelectedIndexChange = rememberUpdatedState(onSelectedIndexChange)

    // The lens drawn as selected. It is remembered once from the clamped `selectedIndex`; later
    // changes to the parameter only arrive through the LaunchedEffect below.
    val animatedIndex = remember { mutableIntStateOf(selectedIndex.coerceIn(0, lensCount - 1)) }
    // This starts equal to the selected lens. The `when` in the drawing loop tests `animatedIndex`
    // first, so at rest this lens is still drawn as selected.
    val outgoingIndex = remember { mutableIntStateOf(animatedIndex.intValue) }
    // Both phases start at 1, so the first lens appears fully grown and coloured with no entry
    // animation.
    val textPhase = remember { Animatable(1f) }
    val colorPhase = remember { Animatable(1f) }
    val pressScale = remember { Animatable(1f) }
    val pressFill = remember { Animatable(0f) }

    // The outgoing index must be saved before `animatedIndex` is overwritten. Both phases restart
    // from 0. The colour phase waits 100 ms and then runs 400 ms, so a switch settles after 500
    // ms. If a lens is switched mid-animation, a lens that was outgoing is no longer either index
    // and jumps straight to its unselected look.
    fun switchTo(index: Int) {
        outgoingIndex.intValue = animatedIndex.intValue
        animatedIndex.intValue = index
        scope.launch {
            textPhase.snapTo(0f)
            textPhase.animateTo(1f, tween(400, easing = LensMoveEaseEasing))
        }
        scope.launch {
            colorPhase.snapTo(0f)
            colorPhase.animateTo(1f, tween(400, delayMillis = 100, easing = LensStandardEasing))
        }
    }

    // A tap has already called `switchTo` before reporting the index. So when the parent then
    // passes that same index back, `target` equals `animatedIndex` and nothing replays.
    LaunchedEffect(selectedIndex, lensCount) {
        val target = selectedIndex.coerceIn(0, lensCount - 1)
        if (target != animatedIndex.intValue) switchTo(target)
    }

    // the font scale is divided out so the label keeps its size in dp
    val labelStyle = remember(density, textSize) {
        // Dividing by `fontScale` cancels the scaling that `sp` applies. With a textSize of 14 dp
        // and a fontScale of 1.3, this gives 10.77 sp, which draws at 14 dp.
        TextStyle(
            fontSize = (textSize.value / density.fontScale).sp,
            fontWeight = FontWeight(LENS_TEXT_WEIGHT),
        )
    }
    // The incoming lens draws its label from this bold variant.
    val selectedStyle = remember(labelStyle) { labelStyle.copy(fontWeight = FontWeight.Bold) }

    // Every label is measured once per style here, so the draw pass never measures text.
    val regularLayouts = remember(labels, labelStyle) {
        labels.map { textMeasurer.measure(it, labelStyle) }
    }
    val selectedLayouts = remember(labels, selectedStyle) {
        labels.map { textMeasurer.measure(it, selectedStyle) }
    }
    // The path string is parsed once and then reused on every frame.
    val suffixPath = remember { PathParser().parsePathString(LENS_SUFFIX_PATH).toPath() }

    // A Dp divided by a Dp gives a plain ratio. For example, 24 dp over 18 dp gives 1.333, the
    // full growth factor of the selected disc.
    val selectedScale = selectedRadius / radius

    val totalWidth = CameraLensBarDefaults.width(lensCount, radius, selectedRadius, itemSpacing)

    Canvas(
        modifier
            .width(totalWidth)
            .height(CameraLensBarDefaults.Height)
            .semantics {
                role = Role.Button
                stateDescription =
                    labels[animatedIndex.intValue.coerceIn(0, lensCount - 1)] + "×"
            }
            .pointerInput(enabled, lensCount, radius, itemSpacing) {
                // With `enabled` false, no gesture loop is installed, so presses do nothing and
                // show no feedback.
                if (!enabled) return@pointerInput
                // One slot is the distance between neighbouring lens centres, the same `2 * radius
                // + spacing` step that `lensCenter` uses.
                val slot = itemSpacing + radius * 2
                val step = slot.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // This inverts `lensCenter` and rounds to the nearest lens. For example, with
                    // 3 lenses, a width of 300 px, a step of 100 px and x = 240, it computes (240
                    // − 150) / 100 + 1 = 1.9, which rounds to 2.
                    val pressIndex =
                        ((down.position.x - size.width / 2f) / step + (lensCount - 1) / 2f)
                            .roundToInt().coerceIn(0, lensCount - 1)
                    val pressCenter = lensCenter(pressIndex, lensCount, size.width.toFloat(), radius.toPx(), itemSpacing.toPx())
                    // These run in the composition scope, so they keep going while the gesture
                    // waits for the up event. Only a press on the selected lens shows, since the
                    // press scale and fill are drawn on that lens.
                    if (pressIndex == animatedIndex.intValue) {
                        scope.launch { pressScale.animateTo(PRESSED_SCALE, tween(160, easing = PressInEasing)) }
                        scope.launch { pressFill.animateTo(1f, tween(160, easing = PressFillInEasing)) }
                    }
                    down.consume()
                    // This returns null when the gesture is cancelled instead of released.
                    val up = waitForUpOrCancellation()
                    // The test uses the down position and the unscaled radius. A touch that lands
                    // in the gap between discs still rounds to a lens, but it lands outside that
                    // lens and so does not fire.
                    val outside = hypot(down.position.x - pressCenter, down.position.y - size.height / 2f) > radius.toPx()
                    // A switch needs all three: a real release, a down inside the disc, and a lens
                    // other than the one already shown.
                    val fire = up != null && !outside && pressIndex != animatedIndex.intValue
                    // The release animations run on every gesture. They take 500 ms after a switch
                    // and 700 ms otherwise.
                    scope.launch {
                        pressScale.animateTo(1f, tween(if (fire) 500 else 700, easing = PressOutEasing))
                    }
                    scope.launch {
                        pressFill.animateTo(0f, tween(if (fire) 500 else 700, easing = PressFillOutEasing))
                    }
                    if (fire) {
                        // The haptic fires first, then the local switch, and then the latest
                        // callback. `rememberUpdatedState` means the callback needs no
                        // `pointerInput` key.
                        haptic(CouiHapticFeedbackType.Switch)
                        switchTo(pressIndex)
                        latestOnSelectedIndexChange.value(pressIndex)
                    }
                }
            },
    ) {
        val radiusPx = radius.toPx()
        val itemSpacingPx = itemSpacing.toPx()

        // The label's font size in pixels comes back to `textSize` in pixels. For example, at 14
        // dp and a density of 3, that is 42 px, giving an ink height of 29.4 px and a baseline
        // 14.7 px below the centre, so the digit's ink is centred vertically.
        val inkHeight = labelStyle.fontSize.toPx() * LENS_DIGIT_INK_RATIO
        val centerY = size.height / 2f
        val baseline = centerY + inkHeight / 2f

        val suffixWidthPx = CameraLensBarDefaults.SuffixWidth.toPx()
        val suffixHeightPx = CameraLensBarDefaults.SuffixHeight.toPx()
        val suffixSpacingPx = CameraLensBarDefaults.SuffixSpacing.toPx()
        val suffixOffsetYPx = CameraLensBarDefaults.SuffixOffsetY.toPx()

        val move = textPhase.value
        val colorMix = colorPhase.value
        // The pressed look blends the selected disc's colour toward its pressed colour while the
        // fill animates.
        val fill = lerp(colors.selectedContainerColor, colors.pressedSelectedContainerColor, pressFill.value)

        for (i in 0 until lensCount) {
            val centerX = lensCenter(i, lensCount, size.width, radiusPx, itemSpacingPx)

            // scale and color progress of this lens: the incoming one animates in,
            // the outgoing one animates back out
            val (scaleProgress, colorProgress) = when (i) {
                animatedIndex.intValue -> move to colorMix
                // The lens being left runs the same phases in reverse, so it shrinks and fades
                // back in step with the incoming lens.
                outgoingIndex.intValue -> (1f - move) to (1f - colorMix)
                else -> 0f to 0f
            }
            val isIncoming = i == animatedIndex.intValue
            // This interpolates the radius factor from 1 to `selectedScale`. For example, with a
            // scale of 1.333 at a progress of 0.5, the factor is 1.167.
            val radiusScale = 1f + (selectedScale - 1f) * scaleProgress
            // Only the incoming lens takes the press scale, because presses are only animated for
            // the selected lens.
            val press = if (isIncoming) pressScale.value else 1f

            drawCircle(
                color = if (isIncoming) fill else colors.containerColor,
                radius = radiusPx * radiusScale * press,
                center = Offset(centerX, centerY),
            )

            // label around the lens centre, shifted left so label and × are centred together
            val layout = if (isIncoming) selectedLayouts[i] else regularLayouts[i]
            val contentColor = lerp(colors.contentColor, colors.selectedContentColor, colorProgress)
            val suffixSlot = suffixWidthPx + suffixSpacingPx
            // At full progress, the label moves left by half of the spacing plus the × width, so
            // the label and × are centred as one unit. For example, with centreX = 100, a label
            // width of 20 and a slot of 8, the label sits at 86–106 and the × at 108–114, and the
            // span from 86 to 114 is centred on 100.
            val digitLeft = centerX - layout.size.width / 2f - suffixSlot / 2f * scaleProgress
            // Scaling around the lens centre makes the label and × shrink together with the
            // pressed disc.
            withTransform({ scale(press, press, Offset(centerX, centerY)) }) {
                drawText(
                    textLayoutResult = layout,
                    color = contentColor,
                    topLeft = Offset(digitLeft, baseline - layout.firstBaseline),
                )
                // Only the incoming and outgoing lenses can have a non-zero colour progress, so
                // other lenses skip the × entirely.
                if (colorProgress > 0f) {
                    val ink = baseline - layout.firstBaseline
                    // The glyph's vertical centre lines up with the middle of the label's layout
                    // box and is then moved by `SuffixOffsetY`.
                    val glyphTop = ink + layout.size.height / 2f + suffixOffsetYPx - suffixHeightPx / 2f
                    withTransform({ translate(digitLeft + layout.size.width + suffixSpacingPx, glyphTop) }) {
                        withTransform({
                            // This maps the path's viewport units onto the configured suffix size
                            // in pixels.
                            scale(suffixWidthPx / LENS_SUFFIX_VIEWPORT_WIDTH, suffixHeightPx / LENS_SUFFIX_VIEWPORT_HEIGHT, Offset.Zero)
                        }) {
                            // The configured alpha is multiplied by the colour progress, so the ×
                            // fades in with the label colour and never grows more opaque than
                            // `suffixColor`.
                            drawPath(suffixPath, color = colors.suffixColor.copy(alpha = colors.suffixColor.alpha * colorProgress))
                        }
                    }
                }
            }
        }
    }
}

/** Font weight of the lens labels. */
private const val LENS_TEXT_WEIGHT = 533

/** Fraction of the label's font size taken up by the digit's ink height. */
private const val LENS_DIGIT_INK_RATIO = 0.70f

// outline of the × glyph, drawn in a 6 × 14 viewport
private const val LENS_SUFFIX_PATH =
    "M1.0764,4.6733L0.1735,5.5761L2.0967,7.4992L0.1729,9.4231L1.0776,10.3278L3.0014,8.4039L4.9238,10.3263L5.8266,9.4235L3.9042,7.5011L5.8278,5.5776L4.9231,4.6729L2.9995,6.5964L1.0764,4.6733Z"
/**
 * Size of the coordinate space the × path is written in.
 */
private const val LENS_SUFFIX_VIEWPORT_WIDTH = 6f
private const val LENS_SUFFIX_VIEWPORT_HEIGHT = 14f

// curve of the disc growth and label shift on a lens switch
private val LensMoveEaseEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

// curve of the label color crossfade on a lens switch
private val LensStandardEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * The selected lens shrinks to 85 % of its size while it is held.
 */
private const val PRESSED_SCALE = 0.85f

/**
 * The centres are spread evenly and symmetrically around the middle of the width. For example,
 * with 3 lenses, a width of 300, a radius of 20 and a spacing of 10, the step is 50 and the
 * centres are 100, 150 and 200. The unscaled radius is used, so a grown disc does not move its
 * neighbours.
 */
internal fun lensCenter(index: Int, count: Int, width: Float, radius: Float, spacing: Float): Float =
    width / 2f + (index - (count - 1) / 2f) * (2f * radius + spacing)

/**
 * The switch of [CameraLensBar] for state held outside it: the shown lens becomes [target], the
 * one it leaves is kept in [previousIndex], and both phases replay from 0.
 */
internal fun MutableIntState.switchTo(
    scope: CoroutineScope,
    previousIndex: MutableIntState,
    switchProgress: Animatable<Float, AnimationVector1D>,
    colorProgress: Animatable<Float, AnimationVector1D>,
    target: Int,
) {
    // As in `CameraLensBar`, the previous index must be saved before `intValue` is replaced. The
    // timings match there too: 400 ms for the move, and 400 ms after a 100 ms delay for the
    // colour.
    previousIndex.intValue = intValue
    intValue = target
    scope.launch {
        switchProgress.snapTo(0f)
        switchProgress.animateTo(1f, tween(400, easing = LensMoveEaseEasing))
    }
    scope.launch {
        colorProgress.snapTo(0f)
        colorProgress.animateTo(1f, tween(400, delayMillis = 100, easing = LensStandardEasing))
    }
}

internal val PressInEasing: Easing = LensSpringEasing(0.5, 0.0)
internal val PressOutEasing: Easing = LensSpringEasing(0.85, 0.6)
/**
 * The fill-in curve is used for the 160 ms press, and the fill-out curve for the 500 or 700 ms
 * release.
 */
internal val PressFillInEasing = CubicBezierEasing(0f, 0f, 0.10f, 1f)
internal val PressFillOutEasing = CubicBezierEasing(0.30f, 0f, 1f, 1f)
