/*
 * Draws a fading composition-guide overlay: a remembered Animatable drives the layer alpha, and
 * drawWithCache builds the guide geometry once per cache pass. buildGridPath and its helpers
 * describe every guide as thin closed slivers 0.2 px wide, so stroking them yields lines of
 * roughly the stroke width. On each draw, the level state's cutout is subtracted from the cached
 * path before three stroke passes: outline, clear, then line colour. The offscreen layer keeps the
 * clear pass from erasing anything outside this overlay.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A transparent overlay that draws composition aids (rule-of-thirds grid, diagonal, symmetry
 * and golden spiral) over the viewfinder.
 *
 * - When [levelState] is provided and the type is not [CameraGridType.GoldenSpiral], the cutout
 *   region supplied by [levelState] is removed from the grid.
 * - Each guide is drawn as an outline stroke (`lineWidth + 2*outlineWidth`), then a `Clear`
 *   stroke that erases the inner line area, then the line-colored stroke.
 * - Always rendered offscreen so the `Clear` stroke only erases inside this layer.
 */
@Composable
fun CameraGridOverlay(
    type: CameraGridType,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    levelState: CameraLevelState? = null,
    colors: CameraGridOverlayColors = CameraGridOverlayDefaults.cameraGridOverlayColors(),
) {
    // Remembered so it survives recomposition; starting at 0 makes a first composition with
    // visible true fade in from transparent.
    val fraction = remember { Animatable(0f) }
    // Keyed on visible, so each toggle cancels the running animation and animates from the current
    // value, reversing a fade midway instead of jumping.
    LaunchedEffect(visible) {
        fraction.animateTo(
            targetValue = if (visible) 1f else 0f,
            animationSpec = tween(CameraGridOverlayDefaults.FadeDurationMillis, easing = GridFadeEasing),
        )
    }
    Spacer(
        modifier
            .graphicsLayer {
                // Reading the value inside the layer block lets fade frames update only the layer
                // alpha, without rebuilding the cached path.
                alpha = fraction.value
                // Render into an offscreen layer so the clear-erase punches only our own strokes
                // and never the window background/content behind us.
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .drawWithCache {
                // Slightly thinner than the configured line width.
                val lineStrokePx = CameraGridOverlayDefaults.LineWidth.toPx() - 0.2f
                // Outline adds outlineWidth per side, so total stroke = lineStrokePx + 2 * outlineWidth.
                val outlineStrokePx = CameraGridOverlayDefaults.OutlineWidth.toPx()
                // The last argument is the spiral's inset from the edges; for example, with 2 px
                // line and 1 px outline widths it is 1.8 + 1 = 2.8.
                val path = buildGridPath(type, size.width, size.height, lineStrokePx + outlineStrokePx)
                // Butt caps and miter joins keep stroke ends square at the sliver corners; in the
                // 2 px / 1 px example this stroke is 3.8 px wide and the inner one 1.8 px.
                val outlineStroke = Stroke(
                    width = lineStrokePx + outlineStrokePx * 2f,
                    cap = StrokeCap.Butt,
                    join = StrokeJoin.Miter,
                )
                val innerStroke = Stroke(
                    width = lineStrokePx,
                    cap = StrokeCap.Butt,
                    join = StrokeJoin.Miter,
                )
                onDrawBehind {
                    // The golden spiral is never cut out; other types remove the level state's
                    // cutout region when a level state is present.
                    val occlusion =
                        if (type == CameraGridType.GoldenSpiral || levelState == null) {
                            null
                        } else {
                            // Computed in onDrawBehind on each draw rather than in the cache; the
                            // third argument is true for Diagonal and Symmetry and false for Grid.
                            levelState.gridCutout(size, this, type != CameraGridType.Grid)
                        }
                    val drawPath =
                        if (occlusion != null) Path.combine(PathOperation.Difference, path, occlusion) else path
                    drawPath(drawPath, color = colors.outlineColor, style = outlineStroke)
                    // Erasing the middle of the outline first keeps a translucent lineColor from
                    // being tinted by outlineColor underneath it.
                    drawPath(drawPath, color = Color.Black, style = innerStroke, blendMode = BlendMode.Clear)
                    drawPath(drawPath, color = colors.lineColor, style = innerStroke)
                }
            },
    )
}

/**
 * Cosine ease-in-out: x = 0 gives cos(π)/2 + 0.5 = 0, x = 0.5 gives 0.5, and x = 1 gives 1.
 */
private val GridFadeEasing = Easing { x -> cos((1f + x) * PI.toFloat()) / 2f + 0.5f }

private const val GRID_QUARTER = 90f
/**
 * Width of every sliver and the radial gap of every spiral crescent.
 */
private const val GRID_SHAPE_THICKNESS = 0.2f
private const val GRID_SPIRAL_ARCS = 9
/**
 * Equals the largest GRID_FIBONACCI entry, so the first spiral arc's radius is exactly
 * spiralSmallestSide.
 */
private const val GRID_SPIRAL_UNITS = 34f
/**
 * Width-to-height ratio that addGridSpiral compares against the available area to choose the
 * limiting axis.
 */
private const val GRID_SPIRAL_RATIO = 0.6181818f

private fun buildGridPath(type: CameraGridType, width: Float, height: Float, stroke: Float): Path {
    val path = Path()
    // A non-positive size yields an empty path, so nothing is drawn before layout gives the
    // overlay a size.
    if (width <= 0f || height <= 0f) return path
    when (type) {
        CameraGridType.Grid -> {
            // Rule-of-thirds lines, snapped to whole pixels.
            val columnLeft = (width / 3f).roundToInt().toFloat()
            // Example: width 1000 gives columns at 333 (from 333.3) and 667 (from 666.7).
            val columnRight = (width * 2f / 3f).roundToInt().toFloat()
            val rowLine1 = (height / 3f).roundToInt().toFloat()
            val rowLine2 = (height * 2f / 3f).roundToInt().toFloat()
            addGridSegment(path, 0f, rowLine1, width, rowLine1)
            addGridSegment(path, 0f, rowLine2, width, rowLine2)
            addGridSegment(path, columnLeft, 0f, columnLeft, height)
            addGridSegment(path, columnRight, 0f, columnRight, height)
        }

        CameraGridType.Symmetry -> {
            val centerX = (width / 2f).roundToInt().toFloat()
            val centerY = (height / 2f).roundToInt().toFloat()
            addGridSegment(path, 0f, centerY, width, centerY)
            addGridSegment(path, centerX, 0f, centerX, height)
        }

        CameraGridType.Diagonal -> addGridDiagonal(path, width, height)

        CameraGridType.GoldenSpiral -> addGridSpiral(path, width, height, stroke)
    }
    return path
}

private fun addGridDiagonal(path: Path, width: Float, height: Float) {
    // Main diagonal.
    path.moveTo(width, 0f)
    path.lineTo(0f, height)
    // The return edge is shifted 0.2 px along x, closing the diagonal into a thin parallelogram.
    path.lineTo(GRID_SHAPE_THICKNESS, height)
    path.lineTo(width + GRID_SHAPE_THICKNESS, 0f)
    path.close()
    // Lower-left guide line.
    val leftAxisX = width / 3f
    val leftTopY = height * 2f / 3f
    // The denominator is -height/3, so this guide has slope width/height and is perpendicular to
    // the main diagonal through (width/3, 2·height/3); for 300×600, leftBottomY = 400 +
    // 10000/(-200) = 350.
    val leftBottomY = leftTopY + leftAxisX * leftAxisX / (leftTopY - height)
    path.moveTo(0f, leftBottomY)
    path.lineTo(leftAxisX, leftTopY)
    path.lineTo(leftAxisX + GRID_SHAPE_THICKNESS, leftTopY)
    path.lineTo(GRID_SHAPE_THICKNESS, leftBottomY)
    path.close()
    // Upper-right guide line.
    val rightAxisX = width * 2f / 3f
    val rightTopY = height / 3f
    // Mirror case through (2·width/3, height/3), again perpendicular to the main diagonal; for
    // 300×600, rightBottomY = 200 + 10000/200 = 250.
    val rightBottomY = rightTopY + (width - rightAxisX) * (width - rightAxisX) / rightTopY
    path.moveTo(width, rightBottomY)
    path.lineTo(rightAxisX, rightTopY)
    path.lineTo(rightAxisX + GRID_SHAPE_THICKNESS, rightTopY)
    path.lineTo(GRID_SHAPE_THICKNESS + width, rightBottomY)
    path.close()
}

private fun addGridSpiral(path: Path, width: Float, height: Float, screenWidth: Float) {
    // The start point uses a whole-pixel padding, while the available size subtracts the full,
    // untruncated inset from both sides.
    val padding = screenWidth.toInt().toFloat()
    val availableWidth = width - screenWidth * 2f
    val availableHeight = height - screenWidth * 2f
    if (availableWidth <= 0f || availableHeight <= 0f) return

    // Fit the golden rectangle inside the available area, centred along the slack axis.
    val spiralSmallestSide: Float
    val spiralOffsetX: Float
    val spiralOffsetY: Float
    // Example: an available area of 600×1000 has ratio 0.6, which is below GRID_SPIRAL_RATIO, so
    // the side is 600 and the rectangle, 600/0.6181818 ≈ 970.6 tall, is offset by about 14.7
    // vertically.
    if (availableWidth / availableHeight >= GRID_SPIRAL_RATIO) {
        spiralSmallestSide = availableHeight * GRID_SPIRAL_RATIO
        spiralOffsetX = (availableWidth - spiralSmallestSide) * 0.5f
        spiralOffsetY = 0f
    } else {
        spiralSmallestSide = availableWidth
        spiralOffsetX = 0f
        spiralOffsetY = (availableHeight - availableWidth / GRID_SPIRAL_RATIO) * 0.5f
    }

    var sweepStartAngle = 0
    var centerX = padding + spiralOffsetX
    // The spiral starts at the bottom-left corner of the fitted rectangle.
    var centerY = padding + availableHeight - spiralOffsetY
    var arcIndex = 0
    while (arcIndex < GRID_SPIRAL_ARCS) {
        // Radii run through the table from its end, giving 34, 21, 13, 8, 5, 3, 2, 1 and 1 times
        // spiralSmallestSide/34.
        val radius = GRID_FIBONACCI[GRID_SPIRAL_ARCS - 1 - arcIndex] * spiralSmallestSide / GRID_SPIRAL_UNITS

        val nextCenterX: Float
        val nextCenterY: Float
        val arcBounds: Rect
        // In every branch, arcBounds is the circle through both points: its quarter arc starts at
        // the next point and ends at the current centerX/centerY.
        when (sweepStartAngle) {
            0 -> {
                nextCenterX = centerX + radius
                nextCenterY = centerY - radius
                arcBounds = Rect(centerX - radius, centerY - radius * 2f, centerX + radius, centerY)
            }

            90 -> {
                nextCenterX = centerX + radius
                nextCenterY = centerY + radius
                arcBounds = Rect(centerX, centerY - radius, centerX + radius * 2f, centerY + radius)
            }

            180 -> {
                nextCenterX = centerX - radius
                nextCenterY = centerY + radius
                arcBounds = Rect(centerX - radius, centerY, centerX + radius, centerY + radius * 2f)
            }

            else -> {
                nextCenterX = centerX - radius
                nextCenterY = centerY - radius
                arcBounds = Rect(centerX - radius * 2f, centerY - radius, centerX, centerY + radius)
            }
        }
        // addArc starts a new contour; the radial step, the reversed arc on bounds inflated by 0.2
        // and close together form a thin crescent that can be stroked like the other slivers.
        path.addArc(arcBounds, sweepStartAngle.toFloat(), GRID_QUARTER)
        when (sweepStartAngle) {
            0 -> path.relativeLineTo(0f, GRID_SHAPE_THICKNESS)
            90 -> path.relativeLineTo(-GRID_SHAPE_THICKNESS, 0f)
            180 -> path.relativeLineTo(0f, -GRID_SHAPE_THICKNESS)
            else -> path.relativeLineTo(GRID_SHAPE_THICKNESS, 0f)
        }
        path.arcTo(
            rect = arcBounds.inflate(GRID_SHAPE_THICKNESS),
            startAngleDegrees = sweepStartAngle.toFloat() + GRID_QUARTER,
            sweepAngleDegrees = -GRID_QUARTER,
            forceMoveTo = false,
        )
        path.close()

        // Arcs 1 to 4 get lines from the arc's centre to both of its end points.
        if (arcIndex in 1..4) {
            addGridSegment(path, arcBounds.center.x, arcBounds.center.y, centerX, centerY)
            addGridSegment(path, arcBounds.center.x, arcBounds.center.y, nextCenterX, nextCenterY)
        }
        if (arcIndex == 4) {
            // Adds a horizontal sliver of one radius through the current point, only on the fifth
            // arc.
            addGridSegment(path, centerX, centerY, nextCenterX, centerY)
        }

        centerX = nextCenterX
        centerY = nextCenterY
        // Adding 270 turns the start angle back by 90, cycling 0, 270, 180, 90 so that each
        // smaller arc continues inward.
        sweepStartAngle = (sweepStartAngle + 270) % 360
        arcIndex++
    }
}

private fun addGridSegment(path: Path, startX: Float, startY: Float, endX: Float, endY: Float) {
    val left = min(startX, endX)
    val top = min(startY, endY)
    val right = max(startX, endX)
    val bottom = max(startY, endY)
    // A segment with differing y becomes a vertical strip at the smaller x; every caller in this
    // file passes horizontal or vertical endpoints.
    if (top == bottom) {
        path.addRect(Rect(left, top, right, top + GRID_SHAPE_THICKNESS))
    } else {
        path.addRect(Rect(left, top, left + GRID_SHAPE_THICKNESS, bottom))
    }
}

/**
 * Radius multipliers, read from the last entry down by addGridSpiral.
 */
private val GRID_FIBONACCI = floatArrayOf(1f, 1f, 2f, 3f, 5f, 8f, 13f, 21f, 34f)
