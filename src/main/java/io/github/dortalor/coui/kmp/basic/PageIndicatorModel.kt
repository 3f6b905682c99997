/*
 * Lays out and draws a row of page dots whose sizes shrink across nested windows that slide with
 * the current position, plus a morphing blob that joins the current dot and the next one while a
 * page is partly scrolled. setDotsCount and setCurrentPosition update the count, the fractional
 * position and maskOffset, then layoutDots recomputes every dot's radius and center and, mid-move,
 * calls updatePath to rebuild the shared blob paths. draw and clickedDotIndex only read that
 * cached layout, so they reflect the last setter call.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Geometry and drawing for the page indicator: dot sizes and positions, the sliding window
 * "mask", the morph path between two dots, and the move/color factors.
 */
internal class PageIndicatorModel(
    private val normalDotSize: Float,
    mediumDotSize: Float,
    smallDotSize: Float,
    dotSpacing: Float,
) {
    /**
     * Gap between the edges of neighbouring dots; each dot takes this plus its diameter along the
     * row.
     */
    private val interval = dotSpacing * 2.0f
    private val maxNormalDots = 6
    /**
     * Nested windows in dot positions relative to maskOffset: window i starts at maskIndex[i] and
     * spans maskSize[i], and scaleSize[i] is the radius of dots in ring i, so the last ring's 0
     * hides dots.
     */
    private val maskIndex = floatArrayOf(0.0f, -1.0f, -2.0f, -3.0f)
    private val maskSize = floatArrayOf(3.0f, 5.0f, 7.0f, 9.0f)
    private val scaleSize = floatArrayOf(
        normalDotSize / 2.0f,
        mediumDotSize / 2.0f,
        smallDotSize / 2.0f,
        0.0f,
    )

    /**
     * The position is currentIndex plus the fraction currentOffset toward the next dot; a non-zero
     * offset means a move is in progress and the blob is drawn.
     */
    private var count = 0
    private var currentIndex = 0
    private var currentOffset = 0.0f
    /**
     * Set when the position passes the end of the first window and cleared when it passes its
     * start; maskedSize uses it to pick which half of each ring ramps.
     */
    private var movingToEnd = false

    private var horizontalOffset = 0.0f
    /**
     * Fractional shift, in dots, applied to all windows.
     */
    private var maskOffset = 0.0f

    /**
     * Layout x range that is shown; draw maps visibleStart, or visibleEnd in RTL, onto
     * horizontalOffset.
     */
    private var visibleStart = 0.0f
    private var visibleEnd = 0.0f
    private var radii = FloatArray(0)
    private var centers = FloatArray(0)

    /**
     * Reused across moves and rebuilt in place by updatePath.
     */
    private val tracePath = Path()
    private val pathUp = Path()
    private val pathDown = Path()
    private val traceRect = Path()
    private val pathLeft = Path()
    private val pathRight = Path()
    private val clipRect = Path()
    private val withoutUp = Path()

    /**
     * Matches the (normalDotSize + interval) * maxNormalDots width in which layoutDots centers the
     * row once there are six or more dots.
     */
    fun visibleWidth(): Float = min(6, count).let { (it * (interval + normalDotSize)) }

    fun setDotsCount(newCount: Int) {
        // Step the count one dot at a time so the mask is adjusted after each change.
        while (count < newCount) {
            count += 1
            verifyMask(removed = false)
            setCurrentPosition(currentIndex, currentOffset)
        }
        // A negative newCount removes dots down to 0; a position past the new last dot snaps to
        // that dot with zero offset, so setCurrentPosition below does not reject it.
        while (count > max(0, newCount)) {
            count -= 1
            if (currentIndex + currentOffset > (count - 1).toFloat()) {
                currentIndex = max(0, count - 1)
                currentOffset = 0.0f
            }
            verifyMask(removed = true)
            setCurrentPosition(currentIndex, currentOffset)
        }
    }

    private fun verifyMask(removed: Boolean) {
        if (removed) {
            // With six or more dots the windows step back one dot per removal, never below 0; with
            // fewer they return to the start, and the first window spans 5 instead of 3.
            maskOffset = if (count >= maxNormalDots) max(0.0f, maskOffset - 1.0f) else 0.0f
        }
        maskSize[0] = if (count < maxNormalDots) 5.0f else 3.0f
    }

    fun setCurrentPosition(index: Int, offset: Float) {
        // Out-of-range positions leave the stored position untouched and only re-lay out.
        if (index + offset > (count - 1).toFloat() || index < 0) {
            layoutDots()
            return
        }
        val oldPos = currentIndex + currentOffset
        currentIndex = index
        currentOffset = offset
        val newPos = index + offset
        val start0 = maskIndex[0]
        val size0 = maskSize[0]

        if (newPos > start0 + size0 + maskOffset) {
            movingToEnd = true
        } else if (newPos < start0 + maskOffset) {
            movingToEnd = false
        }

        when {
            // Slides the windows so newPos stays inside the first one; with start0 0, size0 3 and
            // maskOffset 0, newPos 3.5 sets maskOffset to 0.5, and newPos 0.2 with maskOffset 2
            // sets it to 0.2.
            newPos > start0 + size0 + maskOffset ->
                maskOffset = newPos - start0 - size0
            newPos > start0 + size0 + floor(maskOffset) && newPos < start0 + size0 + maskOffset ->
                maskOffset = newPos - start0 - size0
            newPos < start0 + maskOffset ||
                (newPos > start0 + maskOffset && newPos < start0 + ceil(maskOffset)) ->
                maskOffset = newPos - start0
            else -> Unit
        }

        // When a move crosses a whole-dot boundary at a window edge, maskOffset snaps to that
        // whole value; going back from 3.6 to 2.9 with maskOffset 0.6 floors it to 0.
        if (oldPos > newPos && oldPos >= start0 + size0 + floor(maskOffset) &&
            newPos <= start0 + size0 + floor(maskOffset)
        ) {
            maskOffset = floor(maskOffset)
        } else if (oldPos < newPos && oldPos <= start0 + ceil(maskOffset) &&
            newPos >= start0 + ceil(maskOffset)
        ) {
            maskOffset = ceil(maskOffset)
        }

        layoutDots()
    }

    private fun layoutDots() {
        // Whole dots scrolled off the left, from maskOffset minus one and capped at count - 6;
        // with fewer than six dots nothing scrolls.
        val startOffset = if (count < maxNormalDots) {
            0.0f
        } else {
            minOf((count - maxNormalDots).toFloat(), max(0.0f, maskOffset - 1.0f))
        }
        val trailingOuter = interval * startOffset
        visibleStart = trailingOuter

        val width2Max = scaleSize[0] * 2.0f
        val width2Mid = scaleSize[1] * 2.0f
        val width2Min = scaleSize[2] * 2.0f
        // Widths of six dot slots holding four normal and two medium dots, or four normal, one
        // medium and one small; visibleEnd blends between them as the mask nears either end of the
        // row.
        val wStart = interval * maxNormalDots + width2Max * 4.0f + width2Mid * 2.0f
        val wEnd = interval * maxNormalDots + width2Max * 4.0f + width2Mid + width2Min

        visibleEnd = trailingOuter + when {
            count < maxNormalDots -> {
                horizontalOffset = 0.0f
                (normalDotSize + interval) * count
            }
            else -> {
                // Centers the wStart-wide row inside the width visibleWidth reports.
                horizontalOffset = ((normalDotSize + interval) * maxNormalDots - wStart) / 2.0f
                when {
                    // Example: startOffset 0.25 gives an end of wEnd + 0.25 * (wStart - wEnd).
                    startOffset < 1.0f -> wEnd + startOffset * (wStart - wEnd)
                    maskOffset - 1.0f > (count - maxNormalDots).toFloat() ->
                        wStart + (maskOffset - 1.0f - count + maxNormalDots) * (wEnd - wStart)
                    else -> wStart
                }
            }
        }

        // Arrays are reallocated only when count changes; otherwise they are overwritten in place.
        if (radii.size != count) {
            radii = FloatArray(count)
            centers = FloatArray(count)
        }
        // Dots are packed left to right with half an interval before the first, so a zero-radius
        // dot still takes interval; with interval 10 and radii 5 and 5, centers land at 10 and 30.
        var currentX = interval / 2.0f
        for (i in 0 until count) {
            val r = getDotRadius(i)
            radii[i] = r
            centers[i] = currentX + r
            currentX += interval + r * 2.0f
        }
        // The blob is only needed mid-move.
        if (currentOffset != 0.0f) {
            updatePath()
        }
    }

    private fun getDotRadius(index: Int): Float {
        // Checks the innermost window first and uses the first one holding the dot's shifted
        // position; outside every window the radius is 0.
        val newPosition = index.toFloat() - maskOffset
        for (i in maskIndex.indices) {
            if (newPosition < maskIndex[i] || newPosition > maskIndex[i] + maskSize[i]) continue
            return maskedSize(i, newPosition)
        }
        return 0.0f
    }

    /**
     * Inside the first window dots are full size; in an outer ring the radius moves between that
     * ring's size and the next inner ring's, driven by the eased distance from the ring's outer
     * edge over span, and the factor 2 makes the ramp take half the span. On the left side with
     * span 1 and eased 0.25, movingToEnd gives scaleSize[pos] while the other direction gives
     * scaleSize[pos] plus half the gap; eased equal to span gives scaleSize[pos - 1] either way.
     * The right side swaps the directions.
     */
    private fun maskedSize(pos: Int, newPosition: Float): Float = when {
        pos == 0 -> scaleSize[0]
        newPosition < maskIndex[0] -> {
            val span = maskIndex[pos - 1] - maskIndex[pos]
            val eased = ease(newPosition - maskIndex[pos])
            if (movingToEnd) {
                max(scaleSize[pos], scaleSize[pos - 1] - (scaleSize[pos - 1] - scaleSize[pos]) * 2.0f * (1.0f - eased / span))
            } else {
                min(scaleSize[pos - 1], (scaleSize[pos - 1] - scaleSize[pos]) * 2.0f * eased / span + scaleSize[pos])
            }
        }
        newPosition > maskIndex[0] + maskSize[0] -> {
            val span = maskIndex[pos] + maskSize[pos] - maskIndex[pos - 1] - maskSize[pos - 1]
            val eased = ease(maskIndex[pos] + maskSize[pos] - newPosition)
            if (movingToEnd) {
                min(scaleSize[pos - 1], (scaleSize[pos - 1] - scaleSize[pos]) * 2.0f * eased / span + scaleSize[pos])
            } else {
                max(scaleSize[pos], scaleSize[pos - 1] - (scaleSize[pos - 1] - scaleSize[pos]) * 2.0f * (1.0f - eased / span))
            }
        }
        else -> 0.0f
    }

    /**
     * Fades in over the first 5% of the move and out over the last 5%; offset 0.02 gives 0.4 and
     * 0.97 gives 0.6.
     */
    private fun getColorFactor(): Float = when {
        currentOffset <= 0.05f -> currentOffset / 0.05f
        currentOffset >= 0.95f -> (1.0f - currentOffset) / 0.05f
        else -> 1.0f
    }

    /**
     * Rises toward one half across offsets 0.05 to 0.5 and falls back by 0.95 via ease; the clamp
     * keeps 2 * (0.5 - moveFactor) between 0.01 and 0.99, inside the asin range used in
     * updatePath.
     */
    private fun getMoveFactor(): Float {
        val moveFactor = when {
            currentOffset > 0.05f && currentOffset <= 0.5f ->
                ease((currentOffset - 0.05f) / 0.45f) / 2.0f
            currentOffset > 0.5f && currentOffset < 0.95f ->
                ease((1.0f - currentOffset - 0.05f) / 0.45f) / 2.0f
            else -> 0.0f
        }
        return moveFactor.coerceIn(0.005f, 0.495f)
    }

    private fun updatePath() {
        // The blob needs a next dot.
        if (currentIndex >= count - 1) return
        val cy1 = normalDotSize / 2.0f
        val r1 = radii[currentIndex]
        val x1 = centers[currentIndex]
        val cy2 = normalDotSize / 2.0f
        val r2 = radii[currentIndex + 1]
        val x2 = centers[currentIndex + 1]

        // Centers differ by interval + r1 + r2, so the stretch nearly reaches the other center at
        // the 0.495 cap; the first half pushes the current dot forward and the second half pulls
        // the next dot's back edge toward it.
        val moveFactor = getMoveFactor()
        val moveToTarget = if (currentOffset <= 0.5f) moveFactor * 2.0f * (interval + r2 + r1) else 0.0f
        val moveFromTarget = if (currentOffset > 0.5f) moveFactor * 2.0f * (interval + r2 + r1) else 0.0f

        val upAnchorX1 = x1 + moveToTarget
        val upAnchorY = cy1
        val upCenterX1 = upAnchorX1 + r1 * (0.5f - moveFactor) * 2.0f
        // With k = 0.5 - moveFactor this is the point at x offset 2k * r1 and y offset -r1 *
        // sqrt(1 - 4k^2) from the shifted center, the end of the outAngle arc clockwise from the
        // top, where the neck leaves the circle.
        val upCenterY1 = upAnchorY - sqrt(max(0.0f, r1 * r1 - r1 * 2.0f * (0.5f - moveFactor) * 2.0f * r1 * (0.5f - moveFactor)))

        val downAnchorX = x2 - moveFromTarget
        val downAnchorY = cy2
        val upCenterX2 = downAnchorX - r2 * (0.5f - moveFactor) * 2.0f
        val upCenterY2 = downAnchorY - sqrt(max(0.0f, r2 * r2 - r2 * 2.0f * (0.5f - moveFactor) * 2.0f * r2 * (0.5f - moveFactor)))

        val upCenterX1H = (upCenterX1 + upCenterX2) / 2.0f
        // Control point where the tangent at the neck point meets the midpoint x, so the curve
        // joins the arc smoothly; the else branch avoids dividing by zero, as when r1 is 0.
        val upCenterY1H = if (upCenterY1 - upAnchorY != 0.0f) {
            upAnchorY + (r1 * r1 - (upCenterX1H - x1 - moveToTarget) * (upCenterX1 - x1 - moveToTarget)) / (upCenterY1 - upAnchorY)
        } else {
            upAnchorY - r1
        }

        val outAngle = (asin((2.0f * (0.5f - moveFactor)).coerceIn(-1.0f, 1.0f)) * 180.0 / PI).toFloat()

        val left = x1 - r1
        val right = x2 + r2
        traceRect.reset()
        traceRect.addRect(Rect(left, 0.0f, right, normalDotSize))

        val l1 = x1 - r1
        val t1 = cy1 - r1
        val r1r = x1 + r1
        val b1 = cy1 + r1
        val l3 = x2 - r2
        val t3 = cy2 - r2
        val r3 = x2 + r2
        val b3 = cy2 + r2

        // pathUp encloses the area above the blob's upper edge inside traceRect, and pathDown
        // mirrors it below about the center line, so subtracting both from traceRect leaves the
        // blob.
        pathUp.reset()
        pathUp.moveTo(l1, cy1)
        pathUp.arcTo(Rect(l1, t1, r1r, b1), 180.0f, 90.0f, false)
        pathUp.lineTo(upAnchorX1, t1)
        pathUp.arcTo(Rect(l1 + moveToTarget, t1, r1r + moveToTarget, b1), 270.0f, outAngle, false)
        pathUp.quadraticTo(upCenterX1H, upCenterY1H, upCenterX2, upCenterY2)
        pathUp.arcTo(Rect(l3 - moveFromTarget, t3, r3 - moveFromTarget, b3), 270.0f - outAngle, outAngle, false)
        pathUp.lineTo(x2, t3)
        pathUp.arcTo(Rect(l3, t3, r3, b3), 270.0f, 90.0f, false)
        pathUp.lineTo(r3, 0.0f)
        pathUp.lineTo(l1, 0.0f)
        pathUp.close()

        pathDown.reset()
        pathDown.moveTo(r3, cy2)
        pathDown.arcTo(Rect(l3, t3, r3, b3), 0.0f, 90.0f, false)
        pathDown.lineTo(downAnchorX, b3)
        pathDown.arcTo(Rect(l3 - moveFromTarget, t3, r3 - moveFromTarget, b3), 90.0f, outAngle, false)
        pathDown.quadraticTo(upCenterX1H, cy2 * 2.0f - upCenterY1H, upCenterX1, cy1 * 2.0f - upCenterY1)
        pathDown.arcTo(Rect(l1 + moveToTarget, t1, r1r + moveToTarget, b1), 90.0f - outAngle, outAngle, false)
        pathDown.lineTo(x1, b1)
        pathDown.arcTo(Rect(l1, t1, r1r, b1), 90.0f, 90.0f, false)
        pathDown.lineTo(l1, normalDotSize)
        pathDown.lineTo(r3, normalDotSize)
        pathDown.close()

        withoutUp.reset()
        withoutUp.op(traceRect, pathUp, PathOperation.Difference)
        tracePath.reset()
        tracePath.op(withoutUp, pathDown, PathOperation.Difference)

        clipRect.reset()
        // The left half reaches 0.5 past the split x, so the two halves overlap.
        clipRect.addRect(Rect(l1, 0.0f, upCenterX1H + 0.5f, normalDotSize))
        pathLeft.reset()
        pathLeft.op(clipRect, tracePath, PathOperation.Intersect)

        clipRect.reset()
        clipRect.addRect(Rect(upCenterX1H, 0.0f, r3, normalDotSize))
        pathRight.reset()
        pathRight.op(clipRect, tracePath, PathOperation.Intersect)
    }

    /**
     * Draws the dots and, while moving between two pages, the morphing trace into [scope],
     * shifted to the visible window and mirrored for right-to-left layouts.
     */
    fun draw(scope: DrawScope, colors: PageIndicatorColors, rtl: Boolean) {
        // Maps visibleStart to horizontalOffset, or in RTL maps visibleEnd there and mirrors x.
        scope.withTransform({
            if (rtl) {
                translate(left = visibleEnd + horizontalOffset)
                scale(scaleX = -1.0f, scaleY = 1.0f, pivot = Offset.Zero)
            } else {
                translate(left = horizontalOffset - visibleStart)
            }
        }) {
            for (i in 0 until count) {
                // The two dots joined by the blob are drawn by the path; dots of zero radius or
                // outside the visible range are skipped.
                if (currentOffset != 0.0f && (i == currentIndex || i - 1 == currentIndex)) continue
                val radius = radii[i]
                val cx = centers[i]
                if (radius <= 0.0f || cx + radius < visibleStart || cx - radius > visibleEnd) continue
                val color = if (i == currentIndex) colors.traceColor else colors.dotColor
                val cy = normalDotSize / 2.0f
                drawCircle(color = color, radius = radius, center = Offset(cx, cy))
            }

            // In the middle 90% of the move the whole blob uses traceColor; near either end the
            // half on the side the position is nearer keeps traceColor and the other half gets the
            // argbEvaluate mix of dotColor and traceColor by colorFactor.
            if (currentOffset != 0.0f && currentIndex < count - 1) {
                val colorFactor = getColorFactor()
                when {
                    colorFactor == 1.0f -> drawPath(tracePath, colors.traceColor)
                    else -> {
                        val interpolated = argbEvaluate(colorFactor, colors.dotColor, colors.traceColor)
                        if (currentOffset <= 0.5f) {
                            drawPath(pathLeft, colors.traceColor)
                            drawPath(pathRight, interpolated)
                        } else {
                            drawPath(pathLeft, interpolated)
                            drawPath(pathRight, colors.traceColor)
                        }
                    }
                }
            }
        }
    }

    /** Returns the dot under [x], otherwise the nearest dot, or -1 when there are no dots. */
    fun clickedDotIndex(x: Float, rtl: Boolean): Int {
        // Inverts draw's transform to get a layout x; only x is tested.
        val target = if (rtl) visibleEnd + horizontalOffset - x else x - horizontalOffset + visibleStart
        var minIndex = -1
        var minDistance = 0.0f
        for (i in 0 until count) {
            // A dot counts as hit when target is within its radius; otherwise the nearest center
            // wins, zero-radius dots included, with ties going to the lower index.
            if (abs(target - centers[i]) <= radii[i] && radii[i] > 0.0f) return i
            val distance = abs(target - centers[i])
            if (minIndex == -1 || distance < minDistance) {
                minIndex = i
                minDistance = distance
            }
        }
        return minIndex
    }
}
