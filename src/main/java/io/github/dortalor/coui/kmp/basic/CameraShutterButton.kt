/*
 * Draws and drives a circular camera shutter button whose inner disc morphs between a photo
 * circle, a video fill and a rounded square, with optional loading spinner, capture-progress arc,
 * timer label and blurred glow. Several Animatable and animated-float values are driven by
 * LaunchedEffect blocks keyed on the inputs (pressed, mode, square state, loading, progress) and
 * are read only inside the drawWithCache draw block, so their changes redraw the button. A
 * pointerInput gesture loop and the semantics actions share the pressed flag and the latest click
 * lambdas, and geometry, brushes and the glow layer are built once per cache pass and reused by
 * onDrawBehind.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import io.github.dortalor.coui.kmp.shader.isRenderEffectSupported
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Multiplies the ring alpha while the finger is down, but not while capture progress is shown.
 */
private const val PRESSED_RING_ALPHA = 0.5019608f

/**
 * Alpha that the ring fades to whenever captureProgress is non-null, so the progress arc stands
 * out against it.
 */
private const val PROGRESS_RING_ALPHA = 0.3019608f

/**
 * In video mode the press-shrink animation waits this long, so a very short tap never shrinks the
 * disc.
 */
private const val VIDEO_PRESS_DELAY_MILLIS = 120L

/**
 * In video mode the release animation waits this long, but only when the disc had already started
 * shrinking.
 */
private const val VIDEO_RELEASE_DELAY_MILLIS = 100L

/**
 * Period of one full spinner turn; 350 ms after the first loading frame the rotation is (350 %
 * 700) * 360 / 700 = 180 degrees.
 */
private const val LOADING_TURN_MILLIS = 700L

private val ShutterPressEasing = CubicBezierEasing(0f, 0f, 0.1f, 1f)

private val ShutterStandardEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

internal val ShutterMoveEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/**
 * Every visual state is derived from the parameters: Video mode with recording, or any non-null
 * captureProgress, turns the disc into a square; loading or a non-null timerLabel fades the disc
 * out; captureProgress is clamped to 0..1 when drawn; a null onLongClick leaves out both the
 * long-press timeout and the accessibility long-click action.
 */
@Composable
public fun CameraShutterButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    mode: CameraShutterMode = CameraShutterMode.Photo,
    recording: Boolean = false,
    captureProgress: Float? = null,
    loading: Boolean = false,
    timerLabel: String? = null,
    style: CameraShutterStyle = CameraShutterStyle.Glass,
    materialBlur: MaterialBlurProvider? = null,
    colors: CameraShutterColors = CameraShutterDefaults.cameraShutterColors(style),
) {
    val density = LocalDensity.current
    val inVideoRole = mode == CameraShutterMode.Video
    val photoMorph = captureProgress != null
    // Photo progress also counts as square, so a capture with progress morphs the disc the same
    // way a recording does.
    val squareIcon = (inVideoRole && recording) || photoMorph
    // The gesture and semantics blocks do not restart on every recomposition, so they call through
    // these holders to reach the newest lambdas.
    val latestOnClick = rememberUpdatedState(onClick)
    val latestOnLongClick = rememberUpdatedState(onLongClick)
    // Shared by the gesture loop (writer), the press animation effect and the ring dimming in the
    // draw block.
    val pressed = remember { mutableStateOf(false) }
    val pressScale = remember { Animatable(1f) }
    // Read inside the pressed effect, which is keyed only on pressed, so a mode change does not
    // restart a press animation in progress.
    val isVideoMode = rememberUpdatedState(inVideoRole)
    // Each change of pressed cancels the running branch; a video tap shorter than 120 ms is
    // cancelled during the delay, the scale stays 1, and the release branch then skips its own
    // delay because the value is not below 1.
    LaunchedEffect(pressed.value) {
        if (pressed.value) {
            if (isVideoMode.value) delay(VIDEO_PRESS_DELAY_MILLIS)
            pressScale.animateTo(
                targetValue = CameraShutterDefaults.PressedScale,
                animationSpec = tween(durationMillis = 350, easing = ShutterPressEasing),
            )
        } else {
            if (isVideoMode.value && pressScale.value < 1f) {
                delay(VIDEO_RELEASE_DELAY_MILLIS)
            }
            pressScale.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 300, easing = ShutterPressEasing),
            )
        }
    }
    // Starts at the target for the initial mode so the first composition does not animate.
    val videoFade = remember { Animatable(if (inVideoRole) 1f else 0f) }
    // Keyed on style as well, so switching style restarts the fade with that style's duration and
    // easing.
    LaunchedEffect(inVideoRole, style) {
        videoFade.animateTo(
            targetValue = if (inVideoRole) 1f else 0f,
            animationSpec = if (style == CameraShutterStyle.Accent) {
                tween(durationMillis = 300, easing = ShutterStandardEasing)
            } else {
                tween(durationMillis = 200, easing = ShutterMoveEasing)
            },
        )
    }
    val morph = remember { Animatable(if (squareIcon) 1f else 0f) }
    // Plain array rather than state, so writing it during composition triggers no recomposition;
    // it is written only while the square is shown, so it still holds the cause after squareIcon
    // turns false.
    val fromPhoto = remember { BooleanArray(1) }
    if (squareIcon) fromPhoto[0] = photoMorph
    LaunchedEffect(squareIcon) {
        if (squareIcon) {
            morph.animateTo(1f, tween(durationMillis = 300, easing = ShutterMoveEasing))
        } else {
            // Leaving the square after a photo capture jumps back to the circle at once; leaving
            // it after a recording animates back.
            if (fromPhoto[0]) {
                morph.snapTo(0f)
            } else {
                morph.animateTo(0f, tween(durationMillis = 300, easing = ShutterMoveEasing))
            }
        }
    }
    // The disc hides for both loading and the timer, but only the timer shrinks it, via discScale
    // below.
    val discAlpha by animateFloatAsState(
        targetValue = if (loading || timerLabel != null) 0f else 1f,
        animationSpec = tween(durationMillis = 300, easing = ShutterMoveEasing),
    )
    val discScale by animateFloatAsState(
        targetValue = if (timerLabel != null) 0f else 1f,
        animationSpec = tween(durationMillis = 300, easing = ShutterMoveEasing),
    )
    val timerProgress by animateFloatAsState(
        targetValue = if (timerLabel != null) 1f else 0f,
        animationSpec = tween(durationMillis = 300, easing = ShutterMoveEasing),
    )
    val loadingAlpha = remember { Animatable(0f) }
    val loadingRotation = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(loading) {
        if (loading) {
            // Launched as a child so the fade-in runs alongside the frame loop below, which never
            // returns on its own.
            launch {
                loadingAlpha.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(durationMillis = 300, easing = ShutterMoveEasing),
                )
            }
            // The first frame time is the origin, so the spinner always starts at 0 degrees.
            val startMillis = withFrameMillis { it }
            // Runs until loading changes and the effect is cancelled.
            while (true) {
                withFrameMillis { frameMillis ->
                    loadingRotation.floatValue =
                        ((frameMillis - startMillis) % LOADING_TURN_MILLIS) * 360f / LOADING_TURN_MILLIS
                }
            }
        } else {
            // The spinner vanishes instantly; loadingRotation keeps its last angle until the next
            // loading run restarts it from 0.
            loadingAlpha.snapTo(0f)
        }
    }
    val ringFade = remember { Animatable(1f) }
    LaunchedEffect(photoMorph) {
        if (photoMorph) {
            ringFade.animateTo(
                targetValue = PROGRESS_RING_ALPHA,
                animationSpec = tween(durationMillis = 180, easing = ShutterStandardEasing),
            )
        } else {
            // Snapping back means the ring returns to full alpha the moment progress is cleared.
            ringFade.snapTo(1f)
        }
    }
    val progressValue = captureProgress ?: 0f
    // Read through State inside the draw block, so a progress change invalidates the drawing.
    val progress by rememberUpdatedState(progressValue)
    val textMeasurer = rememberTextMeasurer()
    // Keeps the last non-null label, so text is still there to fade and shrink out after
    // timerLabel becomes null.
    val heldTimerLabel = remember { arrayOfNulls<String>(1) }
    if (timerLabel != null) heldTimerLabel[0] = timerLabel
    val displayedTimerLabel = heldTimerLabel[0]
    val bloomLabelColor = colors.timerLabelColor
    val bloomLabelShadowColor = colors.timerLabelShadowColor
    // Dividing by fontScale cancels user font scaling: with a text size value of 20 and fontScale
    // 1.3, 20 / 1.3 sp renders at 20 * density pixels, the same as at scale 1.
    val timerStyle = remember(density, bloomLabelColor, bloomLabelShadowColor) {
        TextStyle(
            color = bloomLabelColor,
            fontSize = (CameraShutterDefaults.TimerTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight(TIMER_FONT_WEIGHT),
            shadow = Shadow(
                color = bloomLabelShadowColor,
                blurRadius = with(density) { CameraShutterDefaults.TimerShadowRadius.toPx() },
            ),
        )
    }
    // Measured again only when the held label or style changes; null until a label has been shown
    // at least once.
    val timerLayout = remember(displayedTimerLabel, timerStyle) {
        displayedTimerLabel?.let { textMeasurer.measure(it, timerStyle) }
    }
    // The glow under the disc shows only for an idle Accent photo button: no video mode, no
    // square, no loading and no timer.
    val bloomGlow = style == CameraShutterStyle.Accent && !inVideoRole && !squareIcon && !loading && timerLabel == null
    val blurSpec = remember(density, colors) {
        MaterialBlurSpec(
            blurRadiusPx = with(density) { CameraShutterDefaults.BlurRadius.toPx() },
            mixColor = colors.blurMixColor,
            blendColor = colors.blurBlendColor,
            blendMode = MaterialBlurBlendMode.GlowOverlay,
        )
    }
    // Ring style draws no container; with a blur provider, a null result from materialBlur falls
    // back to the plain circular background.
    val surface = when {
        style == CameraShutterStyle.Ring -> Modifier
        materialBlur != null ->
            materialBlur.materialBlur(spec = blurSpec, shape = CircleShape)
                ?: Modifier.background(colors.containerColor, CircleShape)
        else -> Modifier.background(colors.containerColor, CircleShape)
    }
    Box(
        modifier =
            modifier
                .size(CameraShutterDefaults.Size)
                .graphicsLayer { alpha = if (enabled) 1f else CameraShutterDefaults.DisabledAlpha }
                .then(surface)
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    if (enabled) {
                        onClick {
                            latestOnClick.value()
                            true
                        }
                        if (onLongClick != null) {
                            onLongClick {
                                latestOnLongClick.value?.invoke()
                                true
                            }
                        }
                    } else {
                        disabled()
                    }
                }
                .pointerInput(enabled, onLongClick != null) {
                    if (!enabled) return@pointerInput
                    // Lets the finger drift this far outside the bounds before the press is
                    // cancelled.
                    val inset = CameraShutterDefaults.TouchInset.toPx()
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Consuming the down marks it as handled by this button for other pointer
                        // handlers.
                        down.consume()
                        pressed.value = true
                        // The finally clears pressed even when the gesture coroutine is cancelled,
                        // so the disc never stays shrunk.
                        try {
                            val longClick = latestOnLongClick.value
                            // Without a long-click lambda the timeout is effectively infinite, so
                            // only a release or a cancel ends the wait.
                            val timeout =
                                if (longClick != null) viewConfiguration.longPressTimeoutMillis else Long.MAX_VALUE
                            var up: PointerInputChange? = null
                            var cancelled = false
                            val settled =
                                withTimeoutOrNull(timeout) {
                                    // Loops until the tracked pointer lifts or a cancel condition
                                    // is hit.
                                    while (up == null && !cancelled) {
                                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                                        when {
                                            // The tracked pointer is no longer in the event, so
                                            // the press is dropped.
                                            change == null -> cancelled = true
                                            change.changedToUp() -> up = change
                                            // Another handler consumed the move or up first, so
                                            // this press is abandoned.
                                            change.isConsumed -> cancelled = true
                                            // Leaving the button bounds, widened by the touch inset, cancels the press.
                                            change.position.x !in -inset..size.width + inset ||
                                                change.position.y !in -inset..size.height + inset -> cancelled = true
                                        }
                                    }
                                }
                            // A null result means the timeout fired, because a finished loop
                            // returns a non-null Unit.
                            if (settled == null) {
                                // Held past the long-press timeout.
                                longClick?.invoke()
                                // Consumes the eventual release so it does not also count as a
                                // click.
                                waitForUpOrCancellation()?.consume()
                            } else {
                                // A cancelled press ends with up still null, so no click fires.
                                val released = up
                                if (released != null) {
                                    released.consume()
                                    latestOnClick.value()
                                }
                            }
                        } finally {
                            pressed.value = false
                        }
                    }
                }
                .drawWithCache {
                    // Everything up to onDrawBehind is computed once per cache pass and reused
                    // across frames.
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val outerPx = CameraShutterDefaults.OuterRadius.toPx()
                    val glassStrokePx = CameraShutterDefaults.RingWidth.toPx()
                    val ringPx = CameraShutterDefaults.DialWidth.toPx()
                    val ringStyle = Stroke(width = (if (style == CameraShutterStyle.Ring) ringPx else glassStrokePx))
                    // Insetting by half the stroke width keeps the stroke's outer edge at outerPx;
                    // with outerPx 40 and width 4 the radius is 38 and the stroke spans 36 to 40.
                    val ringRadius = outerPx - (if (style == CameraShutterStyle.Ring) ringPx else glassStrokePx) / 2f
                    val ringBrush =
                        Brush.verticalGradient(
                            colors = listOf(colors.ringTopColor, colors.ringBottomColor),
                            startY = 0f,
                            endY = size.height * RING_GRADIENT_END,
                        )
                    // Slightly wider than the ring and drawn beneath it, so it shows as a thin
                    // border on both edges.
                    val ringOutlineStyle =
                        Stroke(
                            width =
                                (if (style == CameraShutterStyle.Ring) ringPx else glassStrokePx) +
                                    CameraShutterDefaults.RingOutlineExtraWidth.toPx(),
                        )
                    // The progress arc always uses the dial width and its own radius, whatever the
                    // ring style.
                    val ringArcRadius = outerPx - ringPx / 2f
                    val arcStyle = Stroke(width = ringPx)
                    val innerDiscRadius = CameraShutterDefaults.InnerRadius.toPx()
                    // Also serves as the spinner radius, so the spinner sits on the disc's edge.
                    val innerStrokeRadius = innerDiscRadius - glassStrokePx / 2f
                    // Holds the top color for the first quarter of the disc height, then blends to
                    // the bottom color.
                    val photoBrush =
                        Brush.verticalGradient(
                            colorStops =
                                arrayOf(
                                    0f to colors.photoTopColor,
                                    PHOTO_GRADIENT_STOP to colors.photoTopColor,
                                    1f to colors.photoBottomColor,
                                ),
                            startY = center.y - innerStrokeRadius,
                            endY = center.y + innerStrokeRadius,
                        )
                    val loadingStyle = Stroke(width = ringPx)
                    // The sweep from transparent to the loading color gives the spinner a fading
                    // tail.
                    val loadingBrush = Brush.sweepGradient(listOf(Color.Transparent, colors.loadingColor), center)
                    val rawSquareHalf = CameraShutterDefaults.InnerSquareSize.toPx() / 2f
                    val squareCornerPx = CameraShutterDefaults.InnerSquareCornerRadius.toPx()
                    val glowOffsetY = CameraShutterDefaults.HaloOffsetY.toPx()
                    // Null unless the style is Accent and render effects are available, in which
                    // case no glow is drawn.
                    val glow =
                        run {
                            if (style != CameraShutterStyle.Accent || !isRenderEffectSupported()) return@run null
                            val glowCorePx = CameraShutterDefaults.HaloRadius.toPx()
                            val blurPx = CameraShutterDefaults.HaloBlurRadius.toPx()
                            // Leaves room for the blur to spread; a core of 10 px and a blur of 8
                            // px give padding 26, a 52 x 52 layer and the circle centered at 26,
                            // 26.
                            val padding = ceil(blurPx * 2f + glowCorePx)
                            val layer =
                                obtainGraphicsLayer().apply {
                                    val blurEffect = BlurEffect(blurPx, blurPx, TileMode.Decal)
                                    this.renderEffect = blurEffect
                                }
                            layer.record(
                                size = IntSize((padding * 2f).toInt(), (padding * 2f).toInt()),
                            ) {
                                drawCircle(
                                    color = colors.haloColor,
                                    radius = glowCorePx,
                                    center = Offset(padding, padding),
                                )
                            }
                            layer to padding
                        }
                    onDrawBehind {
                        // Progress dimming and press dimming multiply, but the press factor is
                        // skipped while progress is shown.
                        val dimAlpha = ringFade.value * (if (pressed.value && !photoMorph) PRESSED_RING_ALPHA else 1f)
                        if (bloomGlow && glow != null) {
                            val (glowLayer, glowExtendPx) = glow
                            // Shifts the origin so the layer's center lands on the button center,
                            // moved down by the halo offset; the finally undoes the shift before
                            // the rest is drawn.
                            drawContext.transform.translate(center.x - glowExtendPx, center.y + glowOffsetY - glowExtendPx)
                            try {
                                drawLayer(glowLayer)
                            } finally {
                                drawContext.transform.translate(
                                    left = -(center.x - glowExtendPx),
                                    top = -(center.y + glowOffsetY - glowExtendPx),
                                )
                            }
                        }
                        val morphed = morph.value
                        // Press shrink and timer shrink multiply, so either one alone can scale
                        // the disc down.
                        val discFactor = pressScale.value * discScale
                        // At morph 0 the half-size and corner both equal the disc radius, giving a
                        // circle; at morph 1 they become the square half-size and its corner
                        // radius.
                        val innerRadiusDrawn = lerp(innerDiscRadius, rawSquareHalf, morphed) * discFactor
                        val squareHalfDrawn = lerp(innerDiscRadius, squareCornerPx, morphed) * discFactor
                        // Skips drawing when the disc is fully faded or shrunk to nothing.
                        if (discAlpha > 0f && innerRadiusDrawn > 0f) {
                            val activeVideoSurface = videoFade.value
                            val discAlpha = discAlpha
                            val discTopLeft = Offset(center.x - innerRadiusDrawn, center.y - innerRadiusDrawn)
                            val discSize = Size(innerRadiusDrawn * 2f, innerRadiusDrawn * 2f)
                            val discCorner = CornerRadius(squareHalfDrawn)
                            // Accent crossfades the photo gradient against the video color; other
                            // styles keep the full gradient under the video fill until the fade
                            // completes.
                            val photoInsetAlpha =
                                if (style == CameraShutterStyle.Accent) {
                                    1f - activeVideoSurface
                                } else {
                                    if (activeVideoSurface >= 1f) 0f else 1f
                                }
                            if (photoInsetAlpha > 0f) {
                                drawRoundRect(
                                    brush = photoBrush,
                                    topLeft = discTopLeft,
                                    size = discSize,
                                    cornerRadius = discCorner,
                                    alpha = discAlpha * photoInsetAlpha,
                                )
                            }
                            if (activeVideoSurface > 0f) {
                                drawRoundRect(
                                    color = colors.videoColor,
                                    topLeft = discTopLeft,
                                    size = discSize,
                                    cornerRadius = discCorner,
                                    alpha = discAlpha * activeVideoSurface,
                                )
                            }
                        }
                        // The outline is drawn only while the ring is neither pressed-dimmed nor
                        // faded for progress.
                        if (style == CameraShutterStyle.Ring && dimAlpha >= 1f) {
                            drawCircle(
                                color = colors.ringOutlineColor,
                                radius = ringRadius,
                                center = center,
                                style = ringOutlineStyle,
                            )
                        }
                        drawCircle(
                            brush = ringBrush,
                            radius = ringRadius,
                            center = center,
                            alpha = dimAlpha,
                            style = ringStyle,
                        )
                        // Non-zero only while loading, because stopping loading snaps this to 0.
                        val spinAlpha = loadingAlpha.value
                        if (spinAlpha > 0f) {
                            val rotation = loadingRotation.floatValue
                            rotate(degrees = rotation, pivot = center) {
                                drawCircle(
                                    brush = loadingBrush,
                                    radius = innerStrokeRadius,
                                    center = center,
                                    alpha = spinAlpha,
                                    style = loadingStyle,
                                )
                            }
                        }
                        if (photoMorph) {
                            // Clamped, then swept clockwise from the top; progress 0.25 gives a 90
                            // degree arc ending at three o'clock.
                            val sweep = progress.coerceIn(0f, 1f) * 360f
                            if (sweep > 0f) {
                                drawArc(
                                    color = colors.progressColor,
                                    startAngle = -90f,
                                    sweepAngle = sweep,
                                    useCenter = false,
                                    topLeft = Offset(center.x - ringArcRadius, center.y - ringArcRadius),
                                    size = Size(ringArcRadius * 2f, ringArcRadius * 2f),
                                    style = arcStyle,
                                )
                            }
                        }
                        val labelProgress = timerProgress
                        val heldTimerLayout = timerLayout
                        if (labelProgress > 0f && heldTimerLayout != null) {
                            // The label grows from LABEL_START_SCALE to full size as it fades in,
                            // and also shrinks with the press.
                            val labelScale = lerp(LABEL_START_SCALE, 1f, labelProgress) * pressScale.value
                            withTransform({ scale(labelScale, labelScale, pivot = center) }) {
                                drawText(
                                    textLayoutResult = heldTimerLayout,
                                    topLeft =
                                        Offset(
                                            center.x - heldTimerLayout.size.width / 2f,
                                            center.y - heldTimerLayout.size.height / 2f,
                                        ),
                                    alpha = labelProgress,
                                )
                            }
                        }
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // Accent adds a child the size of the inner disc, scaled to match the drawn disc, that
        // carries the inner shadow and receives bloomGlow as its last argument.
        if (style == CameraShutterStyle.Accent) {
            Box(
                modifier =
                    Modifier
                        .size(CameraShutterDefaults.InnerRadius * 2)
                        .graphicsLayer {
                            scaleX = pressScale.value * discScale
                            scaleY = pressScale.value * discScale
                        }
                        .cameraInnerShadow(
                            CameraInnerShadows.shutter,
                            CameraShutterDefaults.InnerRadius,
                            bloomGlow,
                        ),
            )
        }
    }
}

/**
 * Passed to FontWeight for the timer label.
 */
private const val TIMER_FONT_WEIGHT = 533

/**
 * Fraction of the button height where the ring gradient reaches its bottom color, which then fills
 * the rest.
 */
private const val RING_GRADIENT_END = 0.8f

/**
 * Fraction of the disc height that stays the flat top color before the photo gradient starts.
 */
private const val PHOTO_GRADIENT_STOP = 0.25f

/**
 * Scale of the timer label at the start of its fade-in.
 */
private const val LABEL_START_SCALE = 0.8f
