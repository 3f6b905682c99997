/*
 * Appends squircle outlines, rectangles whose corners are superellipse curves, to a Path. The Rect
 * overload clamps the radius, then picks one of four outlines. When squircle is off it adds a
 * plain rounded rectangle, and when the clamped radius is zero a plain rectangle. A fully rounded
 * shape with a resolved weight below 2 and a short side of at least twice
 * SoftCapsule.MIN_RADIUS_PX gets the soft capsule contour. Anything else gets four edges joined by
 * superellipse corners, which appendCorner places by scaling, mirroring and optionally swapping
 * one shared unit quarter.
 */
package io.github.dortalor.coui.kmp.squircle

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import io.github.dortalor.coui.kmp.squircle.internal.SoftCapsule
import io.github.dortalor.coui.kmp.squircle.internal.SuperellipseCorner

/** 向路径添加原点处 [width]×[height] 的浑圆角矩形。 */
fun Path.addSquircleRect(
    width: Float,
    height: Float,
    radius: Float,
    weight: Float = SquircleDefaults.Weight,
    squircleEnabled: Boolean = true,
) {
    addSquircleRect(Rect(0f, 0f, width, height), radius, weight, squircleEnabled)
}

/**
 * 向路径添加浑圆角矩形。[squircleEnabled] 为 false 时为普通圆角矩形。
 *
 * 半径截到短边一半；全圆角且解析后 weight 小于 2 时为软胶囊轮廓（与 [SquircleShaderBrush] 同一判定），
 * 否则四角各为一段超椭圆曲线。
 */
fun Path.addSquircleRect(
    rect: Rect,
    radius: Float,
    weight: Float = SquircleDefaults.Weight,
    squircleEnabled: Boolean = true,
) {
    val width = rect.width
    val height = rect.height
    // Empty or inverted rectangles add nothing.
    if (width <= 0f || height <= 0f) return
    val r = SuperellipseCorner.effectiveRadius(radius, width, height)
    if (!squircleEnabled) {
        addRoundRect(RoundRect(rect, CornerRadius(r)))
        return
    }
    if (r <= 0f) {
        addRect(rect)
        return
    }
    // Tested with the radius as passed, not the clamped r.
    val fullyRounded = SoftCapsule.isFullyRounded(radius, width, height)
    val resolved = SuperellipseCorner.resolveWeight(weight, fullyRounded)
    if (resolved < 2f && fullyRounded && minOf(width, height) * 0.5f >= SoftCapsule.MIN_RADIUS_PX) {
        SoftCapsule.appendContour(this, rect.left, rect.top, width, height, SoftCapsule.capsuleMix(resolved))
        return
    }
    val quarter = SuperellipseCorner.unitQuarter(resolved)
    val left = rect.left
    val top = rect.top
    val right = rect.right
    val bottom = rect.bottom
    // Clockwise from the top edge. The unit quarter runs from (0, 1) to (1, 0); it is symmetric in
    // its axes, so the corners between swap them instead of walking it backward.
    moveTo(left + r, top)
    lineTo(right - r, top)
    // With r = 10 on a rect from 0 to 100, the centre is (90, 10): unit point (0, 1) lands at (90,
    // 0), the end of the top edge, and (1, 0) lands at (100, 10), the start of the right edge.
    appendCorner(quarter, right - r, top + r, r, swap = false, sx = 1f, sy = -1f)
    lineTo(right, bottom - r)
    appendCorner(quarter, right - r, bottom - r, r, swap = true, sx = 1f, sy = 1f)
    lineTo(left + r, bottom)
    appendCorner(quarter, left + r, bottom - r, r, swap = false, sx = -1f, sy = 1f)
    lineTo(left, top + r)
    appendCorner(quarter, left + r, top + r, r, swap = true, sx = -1f, sy = -1f)
    close()
}

/** Maps the unit quarter's (px, py) to (cx + sx·r·a, cy + sy·r·b), with (a, b) = (px, py) or swapped. */
private fun Path.appendCorner(
    quarter: FloatArray,
    cx: Float,
    cy: Float,
    r: Float,
    swap: Boolean,
    sx: Float,
    sy: Float,
) {
    // quarter.size must be a multiple of six. Each group of six is one cubic's two control points
    // and end point, and its start is the path's current point.
    var i = 0
    while (i < quarter.size) {
        val x1 = if (swap) quarter[i + 1] else quarter[i]
        val y1 = if (swap) quarter[i] else quarter[i + 1]
        val x2 = if (swap) quarter[i + 3] else quarter[i + 2]
        val y2 = if (swap) quarter[i + 2] else quarter[i + 3]
        val x3 = if (swap) quarter[i + 5] else quarter[i + 4]
        val y3 = if (swap) quarter[i + 4] else quarter[i + 5]
        cubicTo(
            cx + sx * r * x1, cy + sy * r * y1,
            cx + sx * r * x2, cy + sy * r * y2,
            cx + sx * r * x3, cy + sy * r * y3,
        )
        i += 6
    }
}
