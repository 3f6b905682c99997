/*
 * Draws a rounded, clickable camera thumbnail that animates its image swaps, rotation, visibility
 * and press feedback. The painter overload keeps a remembered `CameraThumbnailState` and feeds
 * each new image into it. The canvas then reads that state's progress, `animating`, `reverse`,
 * `current` and `previous` on every draw to choose the drawing order and scale factors.
 * `drawThumb`, `drawCenterCropped` and `drawFrame` do the drawing. The bitmap overload only wraps
 * its bitmap in a painter and delegates.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

private const val BURST_RESTART_PROGRESS = 0.787f
private const val NEW_THUMB_MAX_SCALE = 0.94f
private const val NEW_THUMB_MIN_SCALE = 0.06f

/**
 * Shared by the rotation and visibility tweens below.
 */
internal val ThumbnailMoveEase = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
private val ThumbnailStandardEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * Camera entry thumbnail with a scale transition when [image] changes.
 */
@Composable
fun CameraThumbnail(
    image: Painter?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visible: Boolean = true,
    transition: CameraThumbnailTransition? = CameraThumbnailTransition.ScaleIn,
    rotation: Int = 0,
    contentDescription: String? = null,
    size: Dp = CameraThumbnailDefaults.Size,
    cornerRadius: Dp = CameraThumbnailDefaults.CornerRadius,
    strokeWidth: Dp = CameraThumbnailDefaults.StrokeWidth,
    colors: CameraThumbnailColors = CameraThumbnailDefaults.cameraThumbnailColors(),
) {
    val scope = rememberCoroutineScope()
    // The state is created once with the first image; every later image reaches it only through
    // `update` in the effect below.
    val state = remember { CameraThumbnailState(image) }

    // Keyed on `image`, so each change of image restarts this effect and hands the new painter and
    // the current `transition` to the state.
    LaunchedEffect(image) { state.update(image, transition, scope) }

    val animatedRotation = remember { Animatable(rotation.toFloat()) }
    LaunchedEffect(rotation) {
        val from = animatedRotation.value
        // This takes the shortest signed turn. For example, going from 0 to 270 gives dt = 270,
        // which exceeds 180 and becomes -90. The double modulo keeps dt in [0, 360) even when
        // `from` has built up past 360 or below 0.
        var dt = ((rotation - from) % 360f + 360f) % 360f
        if (dt > 180f) dt -= 360f
        if (dt == 0f) return@LaunchedEffect
        // Duration scales with the turn size: a 90-degree turn takes a third of
        // `RotationMillisPer270`.
        val ms = (CameraThumbnailDefaults.RotationMillisPer270 * abs(dt) / 270f).toInt()
        animatedRotation.animateTo(from + dt, tween(ms, easing = ThumbnailMoveEase))
    }

    val vis = remember { Animatable(if (visible) 1f else 0f) }
    LaunchedEffect(visible) {
        // `tween(duration, delay, easing)` waits one full duration before showing but hides with
        // no delay.
        vis.animateTo(
            if (visible) 1f else 0f,
            tween(
                CameraThumbnailDefaults.VisibilityDuration,
                if (visible) CameraThumbnailDefaults.VisibilityDuration else 0,
                ThumbnailMoveEase,
            ),
        )
    }

    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Pressing fades in 200 ms and releasing recovers in 340 ms.
    val pressAlpha by animateFloatAsState(
        if (pressed) CameraThumbnailDefaults.PressedAlpha else 1f,
        tween(if (pressed) 200 else 340, easing = ThumbnailStandardEase),
    )
    val disAlpha = if (enabled) 1f else CameraThumbnailDefaults.DisabledAlpha

    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                // Press, visibility and disabled alphas multiply. For example, a disabled, fully
                // visible, unpressed thumbnail gets exactly `DisabledAlpha`.
                alpha = pressAlpha * vis.value * disAlpha
                // This interpolates from `HiddenScale` at vis = 0 up to 1 at vis = 1.
                val s = CameraThumbnailDefaults.HiddenScale +
                    (1f - CameraThumbnailDefaults.HiddenScale) * vis.value
                scaleX = s
                scaleY = s
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled && visible,
                role = Role.Button,
                onClick = onClick,
            )
            .then(
                if (contentDescription != null) {
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            ),
    ) {
        // Rotation is applied only to the canvas layer, so the box's size, click area and
        // visibility scale stay unrotated.
        Canvas(
            modifier = Modifier.fillMaxSize().graphicsLayer { rotationZ = animatedRotation.value },
        ) {
            // `this.size` is the canvas size; the bare name would be the Dp parameter.
            val corner = cornerRadius.toPx().coerceAtMost(this.size.minDimension / 2f)
            val stroke = strokeWidth.toPx()
            // The clip spans the whole canvas. `drawThumb` scales it together with the image, so
            // even a shrunken thumbnail keeps its rounded corners.
            val clip = Path().apply {
                addRoundRect(
                    RoundRect(
                        0f,
                        0f,
                        this@Canvas.size.width,
                        this@Canvas.size.height,
                        CornerRadius(corner),
                    ),
                )
            }
            val p = state.progress.value
            // Once progress reaches 1, the plain branch is used even if the state still reports
            // that it is animating.
            val anim = state.animating && p < 1f
            val maxThumb = NEW_THUMB_MAX_SCALE
            val minThumb = NEW_THUMB_MIN_SCALE

            if (!anim) {
                drawThumb(state.current, clip, 1f, colors)
                drawFrame(stroke, corner, colors)
            } else if (state.reverse) {
                drawThumb(state.current, clip, 1f, colors)
                drawFrame(stroke, corner, colors)
                drawThumb(state.previous, clip, (1f - p) * maxThumb, colors)
            } else {
                // Going forward, the new image grows over the old one as 0.06 + p × 0.94. That
                // gives 0.06 at p = 0, 0.53 at p = 0.5 and exactly 1 at p = 1. The frame is drawn
                // last, so it stays on top.
                drawThumb(state.previous, clip, 1f, colors)
                drawThumb(state.current, clip, minThumb + p * maxThumb, colors)
                drawFrame(stroke, corner, colors)
            }
        }
    }
}

/**
 * Wraps the bitmap in a `BitmapPainter` that is remembered per bitmap. A new painter is made only
 * when the bitmap changes, so the image-keyed effect does not restart on every recomposition.
 */
@Composable
fun CameraThumbnail(
    bitmap: ImageBitmap?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visible: Boolean = true,
    transition: CameraThumbnailTransition? = CameraThumbnailTransition.ScaleIn,
    rotation: Int = 0,
    contentDescription: String? = null,
    size: Dp = CameraThumbnailDefaults.Size,
    cornerRadius: Dp = CameraThumbnailDefaults.CornerRadius,
    strokeWidth: Dp = CameraThumbnailDefaults.StrokeWidth,
    colors: CameraThumbnailColors = CameraThumbnailDefaults.cameraThumbnailColors(),
) = CameraThumbnail(
    image = remember(bitmap) { bitmap?.let { BitmapPainter(it) } },
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    visible = visible,
    transition = transition,
    rotation = rotation,
    contentDescription = contentDescription,
    size = size,
    cornerRadius = cornerRadius,
    strokeWidth = strokeWidth,
    colors = colors,
)

/**
 * Draws one layer scaled about the canvas centre by `factor` and clipped to `clip`. A null painter
 * is drawn as the placeholder color, and a factor of zero or less draws nothing.
 */
private fun DrawScope.drawThumb(
    painter: Painter?,
    clip: Path,
    factor: Float,
    colors: CameraThumbnailColors,
) {
    if (factor <= 0f) return
    withTransform({ scale(factor, factor, center) }) {
        clipPath(clip, ClipOp.Intersect) {
            if (painter == null) drawRect(colors.placeholderColor) else drawCenterCropped(painter)
        }
    }
}

/**
 * Fills the canvas with center-crop scaling. A painter with no usable intrinsic size is simply
 * stretched to the canvas.
 */
private fun DrawScope.drawCenterCropped(painter: Painter) {
    val src = painter.intrinsicSize
    if (src == Size.Unspecified || src.width <= 0f || src.height <= 0f) {
        painter.apply { draw(size) }
        return
    }
    // The larger ratio makes the image cover both sides. For example, a 200×100 source on a
    // 100×100 canvas gets s = 1, w = 200 and lx = -50, so 50 px are cropped from each side.
    val s = maxOf(size.width / src.width, size.height / src.height)
    val w = src.width * s
    val h = src.height * s
    val lx = (size.width - w) / 2f
    val ty = (size.height - h) / 2f
    translate(lx, ty) { painter.apply { draw(Size(w, h)) } }
}

/**
 * Strokes the border just inside the bounds.
 */
private fun DrawScope.drawFrame(stroke: Float, corner: Float, colors: CameraThumbnailColors) {
    if (stroke <= 0f) return
    // The rect is inset by half the stroke so the whole stroke stays on the canvas, and the radius
    // shrinks by the same amount. For example, stroke 2 and corner 10 give a rect starting at (1,
    // 1) with radius 9, whose outer edge follows the clip's 10-px corner.
    val half = stroke / 2f
    drawRoundRect(
        color = colors.strokeColor,
        topLeft = Offset(half, half),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius((corner - half).coerceAtLeast(0f)),
        style = Stroke(stroke),
    )
}
