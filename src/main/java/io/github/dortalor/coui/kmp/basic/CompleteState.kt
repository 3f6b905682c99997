/*
 * Draws a completion indicator as an animated vector figure for success, failure or waiting, above
 * centered title and subtitle text. CompleteState lays out the column, and CompleteStateAnimation
 * turns the chosen type into a last frame. It moves an Animatable frame counter from 0 to that
 * frame at 60 frames per second and redraws the figure in a 300-unit square scaled to the spacer's
 * size. Each draw helper derives alpha, trim, offset or rotation from the current frame through
 * keyframe or keyframes, which interpolate with cubic easings. Geometry constants and the check
 * path are top-level values built once.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The animation area is always laid out at animationSize, even for None, which draws nothing but
 * still takes the space. The title is skipped when empty and the subtitle when null or empty.
 */
@Composable
fun CompleteState(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    type: CompleteStateType = CompleteStateType.None,
    animate: Boolean = true,
    replayKey: Any? = null,
    animationSize: Dp = CompleteStateDefaults.animationSize,
    colors: CompleteStateColors = CompleteStateDefaults.completeStateColors(),
    titleStyle: TextStyle = COUITheme.textStyles.headlineM,
    subtitleStyle: TextStyle = COUITheme.textStyles.bodyXS,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CompleteStateAnimation(
            type = type,
            animate = animate,
            replayKey = replayKey,
            colors = colors,
            modifier = Modifier
                .padding(horizontal = CompleteStateDefaults.textPaddingHorizontal)
                .size(animationSize),
        )
        if (title.isNotEmpty()) {
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = CompleteStateDefaults.titleMarginTop)
                    .padding(horizontal = CompleteStateDefaults.textPaddingHorizontal),
                color = colors.titleColor,
                textAlign = TextAlign.Center,
                style = titleStyle,
            )
        }
        if (!subtitle.isNullOrEmpty()) {
            Text(
                text = subtitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = CompleteStateDefaults.subtitleMarginTop)
                    .padding(horizontal = CompleteStateDefaults.textPaddingHorizontal),
                color = colors.subtitleColor,
                textAlign = TextAlign.Center,
                style = subtitleStyle,
            )
        }
    }
}

@Composable
private fun CompleteStateAnimation(
    type: CompleteStateType,
    animate: Boolean,
    replayKey: Any?,
    colors: CompleteStateColors,
    modifier: Modifier = Modifier,
) {
    // None maps to 0, which makes the tween below zero milliseconds long.
    val lastFrame = when (type) {
        CompleteStateType.None -> 0f
        CompleteStateType.Success -> SUCCESS_LAST_FRAME
        CompleteStateType.Failed -> FAIL_LAST_FRAME
        CompleteStateType.Waiting -> WAIT_LAST_FRAME
    }
    // Keying on type and replayKey makes a new Animatable whenever either changes, and that
    // restarts the LaunchedEffect keyed on it. Starting at lastFrame when animate is false shows
    // the finished figure on the first draw.
    val frame = remember(type, replayKey) {
        Animatable(if (animate) 0f else lastFrame)
    }
    LaunchedEffect(frame, animate) {
        if (!animate) {
            frame.snapTo(lastFrame)
            return@LaunchedEffect
        }
        // Snapping to 0 is needed when animate turns true on an existing Animatable already at
        // lastFrame; otherwise animateTo would have nothing to move.
        frame.snapTo(0f)
        // Duration is frames over frame rate, for example success gives 89 * 1000 / 60 = 1483 ms.
        // The linear easing keeps the frame count proportional to time, so each shape applies its
        // own easing inside keyframe.
        frame.animateTo(
            targetValue = lastFrame,
            animationSpec = tween(
                durationMillis = (lastFrame * 1000f / LOTTIE_FRAME_RATE).toInt(),
                easing = LinearEasing,
            ),
        )
    }

    Spacer(
        modifier = modifier.drawWithCache {
            // The PathMeasure and segment path are built once per draw cache and reused every
            // frame. Reading frame.value only inside onDrawBehind makes frame changes redraw
            // without rebuilding them.
            val checkMeasure = PathMeasure().apply { setPath(SuccessCheckPath, false) }
            val checkSegment = Path()
            onDrawBehind {
                val currentFrame = frame.value
                // All drawing below uses the coordinate space of the square composition.
                val scaleX = size.width / COMPOSITION_SIZE
                // Separate scales mean a non-square size stretches the figure.
                val scaleY = size.height / COMPOSITION_SIZE
                scale(scaleX = scaleX, scaleY = scaleY, pivot = Offset.Zero) {
                    when (type) {
                        CompleteStateType.None -> Unit
                        CompleteStateType.Success -> drawSuccess(
                            frame = currentFrame,
                            color = colors.successColor,
                            checkMeasure = checkMeasure,
                            checkSegment = checkSegment,
                        )
                        CompleteStateType.Failed -> drawFailed(
                            frame = currentFrame,
                            color = colors.failedColor,
                        )
                        CompleteStateType.Waiting -> drawWaiting(
                            frame = currentFrame,
                            color = colors.waitingColor,
                        )
                    }
                }
            }
        },
    )
}

/**
 * The ring fades in over frames 0 to 25, while the check is a trimmed slice of SuccessCheckPath
 * whose two ends move at different speeds from frame 9.
 */
private fun DrawScope.drawSuccess(
    frame: Float,
    color: Color,
    checkMeasure: PathMeasure,
    checkSegment: Path,
) {
    val ringAlpha = keyframe(
        frame = frame,
        startFrame = 0f,
        endFrame = 25f,
        startValue = 0f,
        endValue = 1f,
        easing = LottieEaseOut,
    )
    drawCircle(
        color = color.copy(alpha = color.alpha * ringAlpha),
        radius = RING_RADIUS,
        center = CompositionCenter,
        style = RoundStroke,
    )

    val trimStart = keyframe(
        frame = frame,
        startFrame = 9f,
        endFrame = 39f,
        startValue = 1f,
        endValue = 0.2f,
        easing = LottieEaseOut,
    )
    val trimEnd = keyframe(
        frame = frame,
        startFrame = 9f,
        endFrame = 27.958984f,
        startValue = 1f,
        endValue = 0.8f,
        easing = LottieEaseOut,
    )
    // min and max order the two trims whichever is lower. At frame 39 and later trimStart is 0.2
    // and trimEnd 0.8, so 20% to 80% of the check's length is drawn.
    val start = min(trimStart, trimEnd)
    val end = max(trimStart, trimEnd)
    // Before frame 9 both trims are 1, so the segment would be empty and drawing stops here.
    if (end - start <= 0f) return
    // getSegment adds to the destination path, so without this reset each frame would pile onto
    // the previous ones.
    checkSegment.reset()
    checkMeasure.getSegment(
        startDistance = checkMeasure.length * start,
        stopDistance = checkMeasure.length * end,
        destination = checkSegment,
        startWithMoveTo = true,
    )
    drawPath(
        path = checkSegment,
        color = color,
        style = CheckStroke,
    )
}

private fun DrawScope.drawFailed(
    frame: Float,
    color: Color,
) {
    val alpha = keyframe(
        frame = frame,
        startFrame = 0f,
        endFrame = 25f,
        startValue = 0f,
        endValue = 1f,
        easing = LottieEaseOut,
    )
    drawCircle(
        color = color.copy(alpha = color.alpha * alpha),
        radius = RING_RADIUS,
        center = CompositionCenter,
        style = ButtStroke,
    )

    // FailShakeFrames begins at -3, so frame 0 already sits halfway through the first segment. The
    // symmetric standard easing gives 0.5 there, and the offset is 0 + 15.934 * 0.5 = 7.967.
    val xOffset = keyframes(
        frame = frame,
        frames = FailShakeFrames,
        values = FailShakeValues,
        easing = LottieStandardEasing,
    )
    val xCenter = CompositionCenter.x + xOffset
    // In composition units the bar runs from y 95 to 161, and the dot below it is centered at y
    // 189 with radius 9. Both follow the same shaken x.
    drawLine(
        color = color.copy(alpha = color.alpha * alpha),
        start = Offset(xCenter, CompositionCenter.y - 55f),
        end = Offset(xCenter, CompositionCenter.y + 11f),
        strokeWidth = STROKE_WIDTH,
        cap = StrokeCap.Round,
    )
    val dotScale = keyframe(
        frame = frame,
        startFrame = 0f,
        endFrame = 7f,
        startValue = 0f,
        endValue = 1f,
        easing = LottieEaseOut,
    )
    // At frame 0 the scale is 0, so a zero-radius dot is not drawn.
    if (dotScale > 0f) {
        drawCircle(
            color = color.copy(alpha = color.alpha * alpha),
            radius = 9f * dotScale,
            center = Offset(xCenter, CompositionCenter.y + 39f),
        )
    }
}

/**
 * A faint ring at 40% of the color's alpha fades in over frames 0 to 12. Over it a full-strength
 * arc first drains clockwise from the top, then refills from the top, while a hand turns twice
 * about HandPivot.
 */
private fun DrawScope.drawWaiting(
    frame: Float,
    color: Color,
) {
    val strokeWidth = STROKE_WIDTH
    val radius = RING_RADIUS
    val sweepHeight = radius * 2f
    val topLeft = Offset(
        x = CompositionCenter.x - radius,
        y = CompositionCenter.y - radius,
    )
    val arcSize = Size(sweepHeight, sweepHeight)
    val maxAlpha = 0.4f
    val alpha = keyframe(
        frame = frame,
        startFrame = 0f,
        endFrame = 12f,
        startValue = 0f,
        endValue = 1f,
        easing = LottieStandardEasing,
    )
    drawCircle(
        color = color.copy(alpha = color.alpha * maxAlpha * alpha),
        radius = radius,
        center = CompositionCenter,
        style = RoundStroke,
    )
    // Up to frame 92 the arc's start advances while its end stays at the top. At frame 52 the
    // near-linear easing gives 0.5, so the arc starts at 90 degrees and sweeps 180.
    if (frame < 92f) {
        val start = keyframe(
            frame = frame,
            startFrame = 12f,
            endFrame = 92f,
            startValue = 0f,
            endValue = 1f,
            easing = LottieLinearishEasing,
        )
        // At start 1 the sweep would be 0, so that arc is not drawn.
        if (start < 1f) {
            drawArc(
                color = color.copy(alpha = color.alpha * alpha),
                startAngle = -90f + 360f * start,
                sweepAngle = 360f * (1f - start),
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = RoundStroke,
            )
        }
    } else {
        // From frame 92 the arc grows clockwise from the top, reaching a full circle at 179.
        val end = keyframe(
            frame = frame,
            startFrame = 92f,
            endFrame = 179f,
            startValue = 0f,
            endValue = 1f,
            easing = LottieLinearishEasing,
        )
        if (end > 0f) {
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 360f * end,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = RoundStroke,
            )
        }
    }

    // A horizontal stroke grows from the pivot out to 54 units right over frames 0 to 12. At frame
    // 0 startLength is 1, so x equals endX and nothing is drawn. From frame 12 on it stays at full
    // length.
    val startX = HandPivot.x + 54f
    val endX = HandPivot.x
    val startLength = keyframe(
        frame = frame,
        startFrame = 0f,
        endFrame = 12f,
        startValue = 1f,
        endValue = 0f,
        easing = LottieRevealEasing,
    )
    if (startLength < 1f) {
        val x = startX + (endX - startX) * startLength
        drawLine(
            color = color,
            start = Offset(x, HandPivot.y - 0.031f),
            end = Offset(HandPivot.x, HandPivot.y - 0.031f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }

    // Before frame 2 only the ring, arc and horizontal stroke are shown.
    if (frame < 2f) return
    // The hand holds still until frame 12, turns 360 degrees by frame 92, and turns another 360 by
    // frame 179. Its end angle of 720 looks the same as 0.
    val rotation = when {
        frame <= 12f -> 0f
        frame <= 92f -> keyframe(
            frame = frame,
            startFrame = 12f,
            endFrame = 92f,
            startValue = 0f,
            endValue = 360f,
            easing = LottieLinearishEasing,
        )
        else -> keyframe(
            frame = frame,
            startFrame = 92f,
            endFrame = 179f,
            startValue = 360f,
            endValue = 720f,
            easing = LottieLinearishEasing,
        )
    }
    rotate(degrees = rotation, pivot = HandPivot) {
        // The translate puts the rounded rectangle's x at the pivot. The rectangle then reaches
        // from 69.281 units above the pivot to about 7.2 below it, so at rotation 0 it points
        // straight up.
        translate(left = HandPivot.x, top = HandPivot.y - 6.281f) {
            drawRoundRect(
                color = color,
                topLeft = Offset(-7.674f, -63f),
                size = Size(15f, 76.499f),
                cornerRadius = CornerRadius(7.5f, 7.5f),
            )
        }
    }
}

/**
 * Frames at or outside the range clamp to the end values. When startFrame equals endFrame, one of
 * the two checks always returns, so the division is never by zero. For example, frame 17 in 9 to
 * 25 passes 0.5 to the easing.
 */
private fun keyframe(
    frame: Float,
    startFrame: Float,
    endFrame: Float,
    startValue: Float,
    endValue: Float,
    easing: Easing,
): Float {
    if (frame <= startFrame) return startValue
    if (frame >= endFrame) return endValue
    val fraction = easing.transform((frame - startFrame) / (endFrame - startFrame))
    return startValue + (endValue - startValue) * fraction
}

/**
 * frames must be ascending and the same length as values. Empty arrays make first() throw. Each
 * pair of neighbors is its own eased segment, and frames past the last key return the last value.
 */
private fun keyframes(
    frame: Float,
    frames: FloatArray,
    values: FloatArray,
    easing: Easing,
): Float {
    if (frame <= frames.first()) return values.first()
    for (index in 0 until frames.lastIndex) {
        if (frame < frames[index + 1]) {
            return keyframe(
                frame = frame,
                startFrame = frames[index],
                endFrame = frames[index + 1],
                startValue = values[index],
                endValue = values[index + 1],
                easing = easing,
            )
        }
    }
    return values.last()
}

// Scales a point by 3 and rotates it around the origin by the given cosine and sine.
private fun successCheckPathPoint(
    origin: Offset,
    c: Float,
    s: Float,
    x: Float,
    y: Float,
): Offset {
    val lottieX = x * 3f
    val lottieY = y * 3f
    return Offset(
        x = origin.x + lottieX * c - lottieY * s,
        y = origin.y + lottieX * s + lottieY * c,
    )
}

private val CompositionCenter = Offset(150f, 150f)
private val RoundStroke = Stroke(width = STROKE_WIDTH, cap = StrokeCap.Round)
private val ButtStroke = Stroke(width = STROKE_WIDTH, cap = StrokeCap.Butt)
private val CheckStroke = Stroke(width = STROKE_WIDTH, cap = StrokeCap.Round, join = StrokeJoin.Round)
private val HandPivot = Offset(150f, 156.031f)
private val LottieEaseOut = CubicBezierEasing(0.001f, 0f, 0.1f, 1f)
private val LottieStandardEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
private val LottieRevealEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
private val LottieLinearishEasing = CubicBezierEasing(0.167f, 0.167f, 0.833f, 0.833f)

private val FailShakeFrames = floatArrayOf(-3f, 3f, 9f, 15f, 21f, 27f)
private val FailShakeValues = floatArrayOf(0f, 15.934f, -17.862f, 3f, -5f, 0f)
/**
 * The check is two straight strokes, p0 to p1 and then p1 to p2. The trim fractions in drawSuccess
 * are measured along this order, starting from p0.
 */
private val SuccessCheckPath = Path().apply {
    val origin = Offset(149.548f, 135.151f)
    val rotation = -Math.PI / 4.0
    val c = cos(rotation).toFloat()
    val s = sin(rotation).toFloat()
    val p0 = successCheckPathPoint(origin, c, s, 28.61f, 6.997f)
    val p1 = successCheckPathPoint(origin, c, s, -14f, 7f)
    val p2 = successCheckPathPoint(origin, c, s, -13.975f, -21.437f)
    moveTo(p0.x, p0.y)
    lineTo(p1.x, p1.y)
    lineTo(p2.x, p2.y)
}

/**
 * Used only to turn the last frame into a duration in milliseconds.
 */
private const val LOTTIE_FRAME_RATE = 60f
/**
 * Every coordinate here lives in this square, whose center is CompositionCenter.
 */
private const val COMPOSITION_SIZE = 300f
private const val STROKE_WIDTH = 15f
private const val RING_RADIUS = 102f
/**
 * These last frames set how far the frame counter runs for each type, and so how long each
 * animation lasts.
 */
private const val SUCCESS_LAST_FRAME = 89f
private const val FAIL_LAST_FRAME = 61f
private const val WAIT_LAST_FRAME = 180f
