/*
 * Draws a camera focus overlay on one Canvas: bracket corners, an optional label, an exposure
 * slider with a sun icon, and a padlock button whose shape morphs between keyframes. Layout and
 * every animated value come from CameraFocusIndicatorState; the composable launches effects that
 * run its phase, lock and timer coroutines and forward exposure and lock changes to the callbacks.
 * A pointer handler sorts each gesture into a lock-button press, a vertical exposure drag, or a
 * tap that moves focus. Drawing reuses remembered Path, FloatArray and Paint objects, rewinding
 * and refilling them on each frame.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlin.math.abs
import kotlinx.coroutines.flow.drop

/** 对焦框描边宽度（视口单位的一半）。 */
private const val FOCUS_BRACKET_OUTLINE = 0.33f

/** 对焦框四角的矢量路径，视口为 71×72。 */
private const val FOCUS_BRACKET_PATH =
    "M20.5,1H2H0.5V2.5V21H2V2.5H20.5V1ZM20.5,69.5H2V51H0.5V69.5V71H2H20.5V69.5ZM50.5,71V69.5H69V51H70.5V69.5V71H69H50.5ZM50.5,2.5V1H69H70.5V2.5V21H69V2.5H50.5Z"
/**
 * Size of the bracket path's coordinate space; drawFocusBrackets divides the indicator size by
 * each value, so the 71 by 72 box is stretched onto an IndicatorSize square.
 */
private const val FOCUS_BRACKET_VIEWPORT_HEIGHT = 72f
private const val FOCUS_BRACKET_VIEWPORT_WIDTH = 71f

/** 锁体顶边在第 0 帧中的纵坐标；与当前帧的差值用于整体平移锁体。 */
private const val PADLOCK_BODY_TOP = -1.33f
/**
 * Point index whose y value gives the body top: drawPadlock reads frame[12 * 6 + 1]. That value is
 * -1.33 in frames 0 to 3 and -1.48 in the last frame, so the shift ends at -0.15.
 */
private const val PADLOCK_BODY_TOP_INDEX = 12
private const val PADLOCK_DURATION = 500f
/**
 * Matches the last entry of FocusPadlockTimes, so a progress of 0 to 1 maps onto frames 0 to 30;
 * progress 0.5 becomes frame 15.
 */
private const val PADLOCK_FRAME_COUNT = 30f
/**
 * Both values are in dp. They are multiplied by one dp in pixels and added to the lock button's
 * center to place the padlock's coordinate origin.
 */
private const val PADLOCK_ORIGIN_X = -1.75f
private const val PADLOCK_ORIGIN_Y = 0.09f
/**
 * Rays are spaced 360 / 8 = 45 degrees apart.
 */
private const val SUN_RAY_COUNT = 8
/**
 * A drag of 0.58 times the canvas height changes exposure by 1. With a height of 1000 px, dragging
 * up 58 px adds 58 / 580 = 0.1.
 */
private const val VERTICAL_DRAG_RATIO = 0.58f

/**
 * Vertical travel needed before a press becomes an exposure drag; shorter moves still end as a
 * tap.
 */
private val FocusDragStartThreshold = 6.86.dp
/**
 * Once dragging, movement is applied in chunks of at least this size and not on every pointer
 * event.
 */
private val FocusDragStepThreshold = 0.57.dp

/**
 * Internal easing curves for the indicator's animations. The first uses the same control points as
 * the first and last padlock segments.
 */
internal val FocusStandardEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
internal val FocusAppearScaleEasing = CubicBezierEasing(0.3f, 0f, 1f, 1f)
internal val FocusMoveEaseEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
internal val FocusDimEasing = CubicBezierEasing(0.58f, 0f, 0.69f, 1f)

/** 锁扣动画关键帧所在的帧号（共 30 帧）。 */
private val FocusPadlockTimes = floatArrayOf(0f, 14f, 20f, 26f, 30f)

/** 相邻关键帧之间使用的缓动。 */
private val FocusPadlockEasings: List<Easing> =
    listOf(
        CubicBezierEasing(0.33f, 0f, 0.67f, 1f),
        CubicBezierEasing(0.167f, 0f, 0.833f, 1f),
        CubicBezierEasing(0.167f, 0f, 0.67f, 1f),
        CubicBezierEasing(0.33f, 0f, 0.67f, 1f),
    )

/** 锁扣轮廓关键帧：每个点依次为 x、y、入控制点偏移 (dx, dy)、出控制点偏移 (dx, dy)。 */
private val FocusPadlockFrames: List<FloatArray> =
    listOf(
        floatArrayOf(
            -3.31f, -7.58f, 0.5f, 0.45f, -0.5f, -0.45f,
            -5.25f, -8.29f, 0.74f, 0f, -0.74f, 0f,
            -7.19f, -7.58f, 0.5f, -0.45f, -0.5f, 0.45f,
            -7.95f, -5.94f, 0f, -0.59f, 0f, 0f,
            -7.95f, -4.37f, 0f, 0f, 0f, 0f,
            -9.55f, -4.37f, 0f, 0f, 0f, 0f,
            -9.55f, -5.94f, 0f, 0f, 0f, -1.08f,
            -8.26f, -8.77f, -0.81f, 0.73f, 0.81f, -0.73f,
            -5.25f, -9.89f, -1.11f, 0f, 1.11f, 0f,
            -2.24f, -8.77f, -0.81f, -0.73f, 0.81f, 0.73f,
            -0.95f, -5.94f, 0f, -1.08f, 0f, 0f,
            -0.95f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, 8.22f, 0f, 0f, 0f, 0.44f,
            9.06f, 9.4f, 0.31f, -0.31f, -0.31f, 0.31f,
            7.88f, 9.89f, 0.44f, 0f, 0f, 0f,
            -4.38f, 9.89f, 0f, 0f, -0.44f, 0f,
            -5.56f, 9.4f, 0.31f, 0.31f, -0.31f, -0.31f,
            -6.05f, 8.22f, 0f, 0.44f, 0f, 0f,
            -6.05f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -5.94f, 0f, 0f, 0f, -0.59f,
        ),
        floatArrayOf(
            -3.31f, -8.28f, 0.5f, 0.45f, -0.5f, -0.45f,
            -5.25f, -9.0f, 0.74f, 0f, -0.74f, 0f,
            -7.19f, -8.28f, 0.5f, -0.45f, -0.5f, 0.45f,
            -7.95f, -6.64f, 0f, -0.59f, 0f, 0f,
            -7.95f, -5.07f, 0f, 0f, 0f, 0f,
            -9.55f, -5.07f, 0f, 0f, 0f, 0f,
            -9.55f, -6.64f, 0f, 0f, 0f, -1.08f,
            -8.26f, -9.47f, -0.81f, 0.73f, 0.81f, -0.73f,
            -5.25f, -10.6f, -1.11f, 0f, 1.11f, 0f,
            -2.24f, -9.47f, -0.81f, -0.73f, 0.81f, 0.73f,
            -0.95f, -6.12f, 0f, -1.08f, 0f, 0f,
            -0.95f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, 8.22f, 0f, 0f, 0f, 0.44f,
            9.06f, 9.4f, 0.31f, -0.31f, -0.31f, 0.31f,
            7.88f, 9.89f, 0.44f, 0f, 0f, 0f,
            -4.38f, 9.89f, 0f, 0f, -0.44f, 0f,
            -5.56f, 9.4f, 0.31f, 0.31f, -0.31f, -0.31f,
            -6.05f, 8.22f, 0f, 0.44f, 0f, 0f,
            -6.05f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -6.12f, 0f, 0f, 0f, -0.59f,
        ),
        floatArrayOf(
            -2.31f, -8.94f, -0.23f, 0.55f, -0.01f, -0.04f,
            -1.73f, -9.79f, -0.34f, 0.01f, 0.25f, 0.01f,
            -1.11f, -8.93f, -0.13f, -0.64f, 0.13f, 0.58f,
            -0.94f, -6.13f, 0f, -0.97f, 0f, 0f,
            -0.95f, -3.2f, 0f, 0f, 0f, 0f,
            -2.55f, -3.2f, 0f, 0f, 0f, 0f,
            -2.55f, -6.42f, 0f, 0f, 0.01f, -0.97f,
            -2.31f, -8.95f, -0.2f, 0.52f, 0.19f, -0.59f,
            -1.73f, -9.78f, -0.15f, 0f, 0.28f, -0.01f,
            -1.09f, -8.82f, -0.11f, -0.68f, 0.1f, 0.6f,
            -0.95f, -6.12f, 0f, -1.05f, 0f, 0f,
            -0.95f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, 8.22f, 0f, 0f, 0f, 0.44f,
            9.06f, 9.4f, 0.31f, -0.31f, -0.31f, 0.31f,
            7.88f, 9.89f, 0.44f, 0f, 0f, 0f,
            -4.38f, 9.89f, 0f, 0f, -0.44f, 0f,
            -5.56f, 9.4f, 0.31f, 0.31f, -0.31f, -0.31f,
            -6.05f, 8.22f, 0f, 0.44f, 0f, 0f,
            -6.05f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -6.12f, 0f, 0f, 0.01f, -0.93f,
        ),
        floatArrayOf(
            -1.73f, -8.86f, -0.43f, 0.51f, 0.77f, -0.92f,
            1.79f, -10.58f, -1.42f, -0.01f, 1.21f, 0.01f,
            4.93f, -9.36f, -0.77f, -0.83f, 0.63f, 0.6f,
            6.03f, -6.69f, 0.01f, -1.28f, 0f, 0f,
            6.04f, -1.33f, 0f, 0f, 0f, 0f,
            4.44f, -1.33f, 0f, 0f, 0f, 0f,
            4.45f, -6.19f, 0f, 0f, 0.03f, -0.86f,
            3.8f, -8.36f, 0.41f, 0.31f, -0.43f, -0.46f,
            1.9f, -9.01f, 0.81f, 0f, -0.56f, -0.02f,
            -0.32f, -8.05f, 0.59f, -0.81f, -0.32f, 0.44f,
            -0.95f, -6.12f, 0.01f, -0.86f, 0f, 0f,
            -0.95f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, -1.33f, 0f, 0f, 0f, 0f,
            9.55f, 8.22f, 0f, 0f, 0f, 0.44f,
            9.06f, 9.4f, 0.31f, -0.31f, -0.31f, 0.31f,
            7.88f, 9.89f, 0.44f, 0f, 0f, 0f,
            -4.38f, 9.89f, 0f, 0f, -0.44f, 0f,
            -5.56f, 9.4f, 0.31f, 0.31f, -0.31f, -0.31f,
            -6.05f, 8.22f, 0f, 0.44f, 0f, 0f,
            -6.05f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -1.33f, 0f, 0f, 0f, 0f,
            -2.55f, -6.12f, 0f, 0f, 0.01f, -1.26f,
        ),
        floatArrayOf(
            -1.73f, -8.11f, -0.43f, 0.51f, 0.77f, -0.92f,
            1.79f, -9.93f, -1.42f, -0.01f, 1.21f, 0.01f,
            4.93f, -8.61f, -0.77f, -0.83f, 0.63f, 0.6f,
            6.03f, -5.94f, -0.03f, -1.12f, 0f, 0f,
            6.04f, -1.48f, 0f, 0f, 0f, 0f,
            4.44f, -1.48f, 0f, 0f, 0f, 0f,
            4.45f, -5.44f, 0f, 0f, 0.03f, -0.86f,
            3.8f, -7.61f, 0.41f, 0.31f, -0.43f, -0.46f,
            1.9f, -8.26f, 0.81f, 0f, -0.56f, -0.02f,
            -0.32f, -7.3f, 0.59f, -0.81f, -0.32f, 0.44f,
            -0.95f, -5.37f, 0.01f, -0.86f, 0f, 0f,
            -0.95f, -1.48f, 0f, 0f, 0f, 0f,
            9.55f, -1.48f, 0f, 0f, 0f, 0f,
            9.55f, 8.07f, 0f, 0f, 0f, 0.44f,
            9.06f, 9.26f, 0.31f, -0.31f, -0.31f, 0.31f,
            7.88f, 9.75f, 0.44f, 0f, 0f, 0f,
            -4.38f, 9.75f, 0f, 0f, -0.44f, 0f,
            -5.56f, 9.26f, 0.31f, 0.31f, -0.31f, -0.31f,
            -6.05f, 8.07f, 0f, 0.44f, 0f, 0f,
            -6.05f, -1.48f, 0f, 0f, 0f, 0f,
            -2.55f, -1.48f, 0f, 0f, 0f, 0f,
            -2.55f, -5.37f, 0f, 0f, 0.01f, -1.26f,
        ),
    )

/** 相机对焦指示器：对焦框、可选标签、曝光滑条与锁定按钮，由 [CameraFocusIndicatorState] 驱动。 */
@Composable
fun CameraFocusIndicator(
    state: CameraFocusIndicatorState,
    modifier: Modifier = Modifier,
    onFocus: (Offset) -> Unit = {},
    onExposureChange: (Float) -> Unit = {},
    onLockedChange: (Boolean) -> Unit = {},
    enabled: Boolean = true,
    tapToFocus: Boolean = true,
    autoHide: Boolean = true,
    showLockButton: Boolean = true,
    label: String? = null,
    colors: CameraFocusIndicatorColors = CameraFocusIndicatorDefaults.colors(),
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // The path string is parsed once and kept across recompositions; drawFocusBrackets only
    // transforms it.
    val bracketPath = remember { PathParser().parsePathString(FOCUS_BRACKET_PATH).toPath() }
    val sunPath = remember { Path() }
    val padlockPath = remember { Path() }
    // Sized to the first keyframe, which holds 22 points of six values each. interpolatePadlock
    // overwrites it in place on every frame.
    val padlockFrame = remember { FloatArray(FocusPadlockFrames[0].size) }
    val layerPaint = remember { Paint() }
    // The effects and the pointer handler live longer than one composition, so they call the
    // newest lambdas through these holders and do not restart when the lambdas change.
    val currentOnFocus by rememberUpdatedState(onFocus)
    val currentOnExposureChange by rememberUpdatedState(onExposureChange)
    val currentOnLockedChange by rememberUpdatedState(onLockedChange)

    // drop(1) skips the value present when collection starts, so the callback fires only on later
    // changes. Keying on state alone keeps the collector alive across recompositions.
    LaunchedEffect(state) {
        snapshotFlow { state.exposure }.drop(1).collect { currentOnExposureChange(it) }
    }
    LaunchedEffect(state) {
        snapshotFlow { state.isLocked }.drop(1).collect { currentOnLockedChange(it) }
    }
    // A new phaseKey cancels the running runPhase coroutine and starts another one.
    LaunchedEffect(state, state.phaseKey) { state.runPhase() }
    // Toggling isLocked restarts runLock, so the lock animation follows the latest value.
    LaunchedEffect(state, state.isLocked) { state.runLock() }
    // A new timerKey or a change to autoHide restarts the timer, which resets any countdown in
    // progress.
    LaunchedEffect(state, state.timerKey, autoHide) { state.runTimer(autoHide) }

    // The style is rebuilt only when density or a label color changes.
    val labelStyle =
        remember(density, colors.labelColor, colors.labelShadowColor) {
            // LabelTextSize is divided by fontScale because sp is multiplied by fontScale when
            // rendered. With a scale of 1.3, the text is given size / 1.3 sp and ends up at the dp
            // size.
            TextStyle(
                color = colors.labelColor,
                // 标签字号不随系统字体缩放
                fontSize = (CameraFocusIndicatorDefaults.LabelTextSize / density.fontScale).value.sp,
                shadow =
                    Shadow(
                        colors.labelShadowColor,
                        Offset.Zero,
                        with(density) { CameraFocusIndicatorDefaults.LabelShadowRadius.toPx() },
                    ),
                textAlign = TextAlign.Center,
            )
        }

    // Alpha is read inside the graphicsLayer block, so fades update the layer without recomposing.
    Canvas(
        modifier
            .graphicsLayer { alpha = state.alpha.value }
            .semantics {
                // Accessibility sees exposure as a 0 to 1 progress value only while the indicator
                // is visible.
                if (state.isVisible) {
                    progressBarRangeInfo = ProgressBarRangeInfo(state.exposure, 0f..1f)
                    if (enabled) {
                        // The service sends an absolute target, which is turned into a delta. With
                        // exposure 0.4 and target 0.7, adjustExposure gets 0.3.
                        setProgress { target ->
                            state.adjustExposure(target - state.exposure)
                            true
                        }
                    }
                }
            }
            .pointerInput(state, enabled, tapToFocus, showLockButton) {
                // When disabled, the handler ends at once and no gesture is ever read.
                if (!enabled) return@pointerInput
                val dragStart = FocusDragStartThreshold.toPx()
                val moveStep = FocusDragStepThreshold.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Layout is computed from the current size at press time. A null layout means
                    // there is no lock button to hit.
                    val lockButton = state.layout(size.toSize(), this)?.lockButton
                    if (
                        showLockButton &&
                        state.isExposureActive &&
                        lockButton != null &&
                        lockButton.contains(down.position)
                    ) {
                        // Consuming the press stops the drag and tap logic below from handling it.
                        // The lock toggles only on a real release; a cancelled gesture leaves the
                        // lock unchanged.
                        down.consume()
                        if (waitForUpOrCancellation() != null) state.lock(!state.isLocked)
                        return@awaitEachGesture
                    }
                    // pending collects vertical movement not yet turned into an exposure change.
                    var dragging = false
                    var pending = 0f
                    while (true) {
                        // Only the pointer that started the gesture is tracked. If it disappears
                        // from the event, the gesture ends with no tap.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        // On release, the press counts as a tap only if it never became a drag.
                        if (!change.pressed) {
                            if (!dragging && tapToFocus) {
                                change.consume()
                                state.focusAt(change.position)
                                currentOnFocus(change.position)
                            }
                            break
                        }
                        // positionChange().y is positive when moving down, as screen y grows
                        // downward.
                        pending += change.positionChange().y
                        if (!dragging) {
                            // While hidden, a press cannot turn into a drag. pending is cleared
                            // once the threshold is crossed, so the start distance never counts
                            // toward exposure.
                            if (!state.isVisible || abs(pending) < dragStart) continue
                            dragging = true
                            pending = 0f
                        }
                        // 按步长累计竖直位移，上推提高曝光
                        if (abs(pending) >= moveStep) {
                            // The sign flips so an upward drag raises exposure. With pending = -10
                            // px and a height of 1000 px, exposure changes by 10 / 580, about
                            // 0.017.
                            state.adjustExposure(-pending / (size.height * VERTICAL_DRAG_RATIO))
                            pending = 0f
                        }
                        // Each move is consumed once the gesture is a drag, and also while it has
                        // not yet reached the start threshold.
                        change.consume()
                    }
                }
            }
    ) {
        // Nothing is drawn until the state can produce a layout.
        val layout = state.layout(size, this) ?: return@Canvas
        val center = layout.center
        val tint = state.tint.value
        // A tint of 0 gives indicatorColor, a tint of 1 gives lockedColor, and values between
        // blend the two.
        val color = lerp(colors.indicatorColor, colors.lockedColor, tint)
        // The whole group, including the label, slider and padlock, scales around the focus
        // center.
        withTransform({ scale(state.scale.value, state.scale.value, center) }) {
            drawFocusBrackets(
                bracketPath,
                center,
                focusPulseScale(state.lockPulse.value),
                focusBlinkAlpha(state.blink.value),
                color,
                colors.outlineColor,
                layerPaint,
            )
            // The label is at most two lines, ellipsized and limited to LabelMaxWidth. It sits
            // LabelMarginTop below the bracket box.
            if (!label.isNullOrEmpty()) {
                val result =
                    textMeasurer.measure(
                        label,
                        labelStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        constraints = Constraints(maxWidth = CameraFocusIndicatorDefaults.LabelMaxWidth.roundToPx()),
                    )
                // The label is centered on center.x by subtracting half of its measured width.
                drawText(
                    result,
                    topLeft =
                        Offset(
                            center.x - result.size.width / 2f,
                            center.y +
                                CameraFocusIndicatorDefaults.IndicatorSize.toPx() / 2f +
                                CameraFocusIndicatorDefaults.LabelMarginTop.toPx(),
                        ),
                )
            }
            // The sun is always drawn; the track lines appear only while exposure is active.
            drawExposureSlider(
                sunPath,
                layout.sliderX,
                center.y,
                state.exposure,
                state.isExposureActive,
                color,
                colors.outlineColor,
            )
            // The padlock is drawn under the same conditions as the hit test above, so a press can
            // only hit a visible button.
            if (showLockButton && state.isExposureActive) {
                drawPadlock(
                    padlockPath,
                    padlockFrame,
                    state.padlock.value,
                    layout.lockButton.center,
                    color,
                    colors.outlineColor,
                )
            }
        }
    }
}

/**
 * The state object lives as long as the caller stays in composition; a fresh one starts when it
 * re-enters.
 */
@Composable
fun rememberCameraFocusIndicatorState(): CameraFocusIndicatorState = remember { CameraFocusIndicatorState() }

/** 将值限制在 [margin, extent - margin]；可用范围不足时取中点。 */
internal fun Float.clampInside(margin: Float, extent: Float): Float =
    if (extent - margin < margin) extent / 2f else coerceIn(margin, extent - margin)

/** 闪烁进度对应的对焦框透明度：先降到 0.6，再回到 1。 */
private fun focusBlinkAlpha(fraction: Float): Float =
    if (fraction < 0.5f) 1f - 0.8f * fraction else (fraction - 0.5f) * 0.8f + 0.6f

/** 锁定脉冲进度对应的缩放：先放大到 1.3，再缩到 0.9，最后回到 1。 */
private fun focusPulseScale(fraction: Float): Float =
    when {
        // The three pieces join up: at 1/3 the value is 1 + 0.3 = 1.3, at 2/3 it is 1.3 - 0.4 =
        // 0.9, and at 1 it is 0.9 + 0.1 = 1.0.
        fraction < 1f / 3f -> 1f + 0.9f * fraction
        fraction < 2f / 3f -> 1.3f - (fraction - 1f / 3f) * 1.2f
        else -> 0.9f + (fraction - 2f / 3f) * 0.3f
    }

/**
 * Draws the corner path inside an IndicatorSize square centered on center, scaled by pulse and
 * faded by alpha.
 */
private fun DrawScope.drawFocusBrackets(
    path: Path,
    center: Offset,
    pulse: Float,
    alpha: Float,
    color: Color,
    outlineColor: Color,
    layerPaint: Paint,
) {
    val box = CameraFocusIndicatorDefaults.IndicatorSize.toPx()
    val left = center.x - box / 2f
    val top = center.y - box / 2f
    // 半透明时先绘制到图层，避免描边与填充重叠处透明度叠加
    val layered = alpha < 1f
    if (layered) {
        layerPaint.alpha = alpha
        // The layer covers three box widths around the brackets, which leaves room for the pulse
        // growth and the outline.
        drawContext.canvas.saveLayer(Rect(left - box, top - box, left + box * 2f, top + box * 2f), layerPaint)
    }
    // Steps run in order: pulse about the real center, move to the box's top-left, then scale
    // viewport units to pixels. The path's own coordinates therefore map straight into the box.
    withTransform({
        scale(pulse, pulse, center)
        translate(left, top)
        scale(box / FOCUS_BRACKET_VIEWPORT_WIDTH, box / FOCUS_BRACKET_VIEWPORT_HEIGHT, Offset.Zero)
    }) {
        // The outline stroke is drawn first and the fill covers its inner half, so only the outer
        // part shows. The stroke width is in viewport units and scales with the path.
        drawPath(path, outlineColor, style = Stroke(FOCUS_BRACKET_OUTLINE * 2f))
        drawPath(path, color)
    }
    if (layered) {
        drawContext.canvas.restore()
    }
}

/**
 * Draws a vertical slider at sliderX: a sun whose height, shading and ray angle follow exposure,
 * plus an optional track with a gap around the sun.
 */
private fun DrawScope.drawExposureSlider(
    path: Path,
    sliderX: Float,
    centerY: Float,
    exposure: Float,
    showLine: Boolean,
    color: Color,
    outlineColor: Color,
) {
    val travel = CameraFocusIndicatorDefaults.SliderTravel.toPx()
    // Exposure 0 puts the sun at the bottom of the track and 1 at the top. With travel 100 px and
    // exposure 0.75, the sun sits 25 px above center.
    val sunY = centerY + (0.5f - exposure) * travel
    val outline = Stroke(CameraFocusIndicatorDefaults.OutlineWidth.toPx())
    if (showLine) {
        val lineWidth = CameraFocusIndicatorDefaults.SliderLineWidth.toPx()
        val gap = CameraFocusIndicatorDefaults.SliderLineGap.toPx()
        val trackTop = centerY - travel / 2f
        val trackBottom = centerY + travel / 2f
        // 滑轨在太阳图标上下各留出间隙
        for ((from, to) in listOf(trackTop to sunY - gap, sunY + gap to trackBottom)) {
            if (to - from <= 0f) continue
            val topLeft = Offset(sliderX - lineWidth / 2f, from)
            val rectSize = Size(lineWidth, to - from)
            drawRect(color, topLeft, rectSize)
            drawRect(outlineColor, topLeft, rectSize, style = outline)
        }
    }
    val sun = Offset(sliderX, sunY)
    val radius = CameraFocusIndicatorDefaults.SunRadius.toPx()
    val core = CameraFocusIndicatorDefaults.SunCoreRadius.toPx()
    path.rewind()
    // EvenOdd makes the inner shape added below a hole in the outer disc.
    path.fillType = PathFillType.EvenOdd
    path.addOval(Rect(sun, radius))
    // At exposure 1 the sun is a full disc with no cut-out.
    if (exposure < 1f) {
        // 以右半圆加一段椭圆弧挖出月相式的暗部，曝光越低暗部越大
        val terminator = (exposure * 2f - 1f) * core
        path.moveTo(sun.x, sun.y - core)
        path.arcTo(Rect(sun, core), -90f, 180f, false)
        // When the ellipse would be under half a pixel wide, a straight line closes a plain half
        // disc instead.
        if (abs(terminator) < 0.5f) {
            path.lineTo(sun.x, sun.y - core)
        } else {
            val ellipse =
                Rect(sun.x - abs(terminator), sun.y - core, sun.x + abs(terminator), sun.y + core)
            // A negative offset sweeps the ellipse's left side, cutting out more than half the
            // core; at exposure 0 the whole core is removed. A positive offset sweeps back along
            // the right side and leaves only a thin crescent.
            path.arcTo(ellipse, 90f, if (terminator < 0f) 180f else -180f, false)
        }
        path.close()
    }
    drawPath(path, color)
    drawPath(path, outlineColor, style = outline)
    val rayWidth = CameraFocusIndicatorDefaults.SunRayWidth.toPx()
    val inner = CameraFocusIndicatorDefaults.SunRayInnerRadius.toPx()
    val outer = CameraFocusIndicatorDefaults.SunRayOuterRadius.toPx()
    // Each ray is offset by 45 degrees, and all of them turn with exposure; at 0.5 they are
    // rotated 180 degrees.
    for (i in 0 until SUN_RAY_COUNT) {
        rotate(i * (360f / SUN_RAY_COUNT) + 360f * exposure, sun) {
            // Each ray is a bar from the inner to the outer radius, drawn above the sun and then
            // rotated into place.
            val topLeft = Offset(sun.x - rayWidth / 2f, sun.y - outer)
            val rectSize = Size(rayWidth, outer - inner)
            drawRect(color, topLeft, rectSize)
            drawRect(outlineColor, topLeft, rectSize, style = outline)
        }
    }
}

/**
 * Builds the padlock in dp units from the interpolated keyframe, adds shapes that move with the
 * body, and draws it centered on the lock button.
 */
private fun DrawScope.drawPadlock(
    path: Path,
    frame: FloatArray,
    progress: Float,
    center: Offset,
    color: Color,
    outlineColor: Color,
) {
    interpolatePadlock(PADLOCK_FRAME_COUNT * progress, frame)
    // The body shapes follow point 12's movement from its first-frame y. Between frame 26 and
    // frame 30 the shift goes from 0 to -0.15.
    val shift = frame[PADLOCK_BODY_TOP_INDEX * 6 + 1] - PADLOCK_BODY_TOP
    // The number of points in the outline; each point uses six values.
    val count = frame.size / 6
    path.rewind()
    path.fillType = PathFillType.EvenOdd
    path.moveTo(frame[0], frame[1])
    for (i in 0 until count) {
        // The last point wraps to index 0, so the outline closes smoothly back to its start.
        val j = (i + 1) % count
        val a = i * 6
        val b = j * 6
        // Each curve uses the out-handle of point a (offsets 4 and 5) and the in-handle of point b
        // (offsets 2 and 3), both relative to their points.
        path.cubicTo(
            frame[a] + frame[a + 4],
            frame[a + 1] + frame[a + 5],
            frame[b] + frame[b + 2],
            frame[b + 1] + frame[b + 3],
            frame[b],
            frame[b + 1],
        )
    }
    path.close()
    // These three shapes are shifted with the body. Under EvenOdd, the areas where they overlap
    // each other or the outline switch between filled and empty.
    path.addRect(Rect(-4.45f, 0.27f + shift, 7.95f, 8.29f + shift))
    path.addOval(Rect(Offset(1.75f, shift + 4.28f), 2.99f))
    path.addOval(Rect(Offset(1.75f, shift + 4.28f), 1.39f))
    // Path units are dp: the origin moves to the button center plus the dp offsets, then one unit
    // is scaled to one dp in pixels.
    val unit = 1.dp.toPx()
    withTransform({
        translate(center.x + PADLOCK_ORIGIN_X * unit, center.y + PADLOCK_ORIGIN_Y * unit)
        scale(unit, unit, Offset.Zero)
    }) {
        drawPath(path, color)
        // 画布已按 1dp 缩放，描边宽度直接使用 dp 数值
        drawPath(path, outlineColor, style = Stroke(CameraFocusIndicatorDefaults.OutlineWidth.value))
    }
}

/** 按帧号在关键帧之间插值，结果写入 [out]。 */
private fun interpolatePadlock(frame: Float, out: FloatArray) {
    // Clamps the frame number to the first and last keyframes, then blends the two keyframes
    // around it using that segment's easing.
    val last = FocusPadlockTimes.lastIndex
    if (frame <= 0f) {
        FocusPadlockFrames[0].copyInto(out)
        return
    }
    if (frame >= FocusPadlockTimes[last]) {
        FocusPadlockFrames[last].copyInto(out)
        return
    }
    var k = 0
    // Finds the segment that holds the frame. For frame 15, k stops at 1 because 14 <= 15 < 20,
    // giving a span of 6 and a raw fraction of 1/6. The bound last - 1 keeps k + 1 inside the
    // arrays.
    while (k < last - 1 && frame >= FocusPadlockTimes[k + 1]) k++
    val span = FocusPadlockTimes[k + 1] - FocusPadlockTimes[k]
    val t = FocusPadlockEasings[k].transform(((frame - FocusPadlockTimes[k]) / span).coerceIn(0f, 1f))
    val from = FocusPadlockFrames[k]
    val to = FocusPadlockFrames[k + 1]
    // Points and their handles are all blended linearly with the same eased t, so the curve shape
    // changes along with the positions.
    for (i in out.indices) {
        out[i] = from[i] + (to[i] - from[i]) * t
    }
}
