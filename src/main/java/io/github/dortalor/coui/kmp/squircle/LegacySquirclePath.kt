/*
 * Builds a closed rounded-rectangle outline into a Compose Path, using three cubic Béziers per
 * corner with fixed coefficients scaled by the radius. The path starts at the top-edge midpoint
 * and runs clockwise through the top-right, bottom-right, bottom-left and top-left corners. A
 * disabled corner becomes a single line to the rectangle's corner point.
 */
package io.github.dortalor.coui.kmp.squircle

import androidx.compose.ui.graphics.Path
import kotlin.math.max
import kotlin.math.min

/**
 * Each factor reaches its full size once progress is 0.9 or more: CONTROL_GROWTH enlarges d6, and
 * EXTENSION_SHRINK shortens ext.
 */
private const val CONTROL_GROWTH = 0.042454004f
private const val EXTENSION_SHRINK = 0.13877845f

/**
 * 向路径添加旧版 squircle 圆角矩形；各角可单独关闭圆角（改为直角）。
 *
 * 圆角相对短边一半越大，直边延伸越短、控制点越外扩。
 */
internal fun Path.addLegacySquircleRect(
    width: Float,
    height: Float,
    cornerRadius: Float,
    left: Float = 0f,
    top: Float = 0f,
    topLeft: Boolean = true,
    topRight: Boolean = true,
    bottomRight: Boolean = true,
    bottomLeft: Boolean = true
) {
    // An empty or negative size adds nothing, which also keeps the later division by the half
    // short side away from zero.
    if (width <= 0f || height <= 0f) return
    // A negative or NaN radius falls back to 0, which collapses every offset to zero and gives
    // sharp corners.
    val radius = cornerRadius.takeIf { it >= 0f && !it.isNaN() } ?: 0f
    val halfW = width / 2f
    val halfH = height / 2f

    // For example, 200×100 with radius 40 gives progress 40/50 = 0.8, so extensionProgress is 0.75
    // and controlProgress is about 0.667. The min(1f, …) calls cap a radius larger than half the
    // short side.
    val progress = radius / minOf(halfW, halfH)
    val extensionScale = if (progress > 0.5f) {
        val extensionProgress = min(1f, (progress - 0.5f) / 0.4f)
        1f - extensionProgress * EXTENSION_SHRINK
    } else {
        1f
    }
    val controlScale = if (progress > 0.6f) {
        val controlProgress = min(1f, (progress - 0.6f) / 0.3f)
        1f + controlProgress * CONTROL_GROWTH
    } else {
        1f
    }
    // The coefficients are written for a radius of 100, so every offset scales linearly. The d0/d1
    // and d2/d3 pairs swap between x and y, which keeps each corner symmetric about its diagonal.
    val scale = radius / 100f
    val ext = 128.19f * scale * extensionScale
    val d6 = 83.62f * scale * controlScale
    val d5 = 67.45f * scale
    val d4 = 4.64f * scale
    val d3 = 51.16f * scale
    val d2 = 13.36f * scale
    val d1 = 34.86f * scale
    val d0 = 22.07f * scale

    val rightEdge = left + width
    val bottomEdge = top + height

    // Starting at the top midpoint lets each corner be drawn or skipped on its own.
    moveTo(left + halfW, top)

    if (topRight) {
        // The max/min against the half extents stop the straight segment from passing the edge
        // midpoint when ext exceeds half a side.
        lineTo(left + max(halfW, width - ext), top)
        cubicTo(
            rightEdge - d6, top,
            rightEdge - d5, top + d4,
            rightEdge - d3, top + d2
        )
        cubicTo(
            rightEdge - d1, top + d0,
            rightEdge - d0, top + d1,
            rightEdge - d2, top + d3
        )
        cubicTo(
            rightEdge - d4, top + d5,
            rightEdge, top + d6,
            rightEdge, top + min(halfH, ext)
        )
    } else {
        // The next corner's leading lineTo continues along the edge from this point.
        lineTo(rightEdge, top)
    }

    if (bottomRight) {
        lineTo(rightEdge, top + max(halfH, height - ext))
        cubicTo(
            rightEdge, bottomEdge - d6,
            rightEdge - d4, bottomEdge - d5,
            rightEdge - d2, bottomEdge - d3
        )
        cubicTo(
            rightEdge - d0, bottomEdge - d1,
            rightEdge - d1, bottomEdge - d0,
            rightEdge - d3, bottomEdge - d2
        )
        cubicTo(
            rightEdge - d5, bottomEdge - d4,
            rightEdge - d6, bottomEdge,
            left + max(halfW, width - ext), bottomEdge
        )
    } else {
        lineTo(rightEdge, bottomEdge)
    }

    if (bottomLeft) {
        lineTo(left + min(halfW, ext), bottomEdge)
        cubicTo(
            left + d6, bottomEdge,
            left + d5, bottomEdge - d4,
            left + d3, bottomEdge - d2
        )
        cubicTo(
            left + d1, bottomEdge - d0,
            left + d0, bottomEdge - d1,
            left + d2, bottomEdge - d3
        )
        cubicTo(
            left + d4, bottomEdge - d5,
            left, bottomEdge - d6,
            left, top + max(halfH, height - ext)
        )
    } else {
        lineTo(left, bottomEdge)
    }

    if (topLeft) {
        lineTo(left, top + min(halfH, ext))
        cubicTo(
            left, top + d6,
            left + d4, top + d5,
            left + d2, top + d3
        )
        cubicTo(
            left + d0, top + d1,
            left + d1, top + d0,
            left + d3, top + d2
        )
        cubicTo(
            left + d5, top + d4,
            left + d6, top,
            left + min(halfW, ext), top
        )
    } else {
        lineTo(left, top)
    }

    // Joins the top-left corner's end back to the starting midpoint.
    close()
}
