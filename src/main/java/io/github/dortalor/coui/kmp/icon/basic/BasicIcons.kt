/*
 * Defines the icons of the Basic group as read-only extension properties, each filled as one solid
 * shape by couiIcon. Every property has its own private nullable variable. The getter returns that
 * variable when it is set; otherwise it builds the vector, stores it through also and returns it,
 * so later reads reuse the same ImageVector. The circle helper draws the outlines of Reset, search
 * and searchCleanup.
 */
package io.github.dortalor.coui.kmp.icon.basic

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder

import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.couiIcon

// Placeholder art: each icon is one plain shape, different from the others.

private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    // Draws a full circle as two half arcs, from the left point to the right point and back,
    // because an SVG-style arc whose end equals its start draws nothing; circle(12f, 12f, 9f) runs
    // from (3, 12) to (21, 12) and back.
    moveTo(cx - r, cy)
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx + r, y1 = cy)
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx - r, y1 = cy)
    close()
}

/**
 * Null until the first read of More; each icon below follows the same pattern.
 */
private var more: ImageVector? = null
/**
 * Outline coordinates are in the 24 by 24 viewport that couiIcon sets up.
 */
val COUIIcons.Basic.More: ImageVector
    get() = more ?: couiIcon("Basic.More") {
        // Horizontal bar.
        moveTo(4f, 10f); lineTo(20f, 10f); lineTo(20f, 14f); lineTo(4f, 14f); close()
    }.also { more = it }

private var reset: ImageVector? = null
val COUIIcons.Basic.Reset: ImageVector
    get() = reset ?: couiIcon("Basic.Reset") {
        // Large circle.
        circle(12f, 12f, 9f)
    }.also { reset = it }

private var arrowRightIcon: ImageVector? = null
val COUIIcons.Basic.arrowRight: ImageVector
    get() = arrowRightIcon ?: couiIcon("Basic.arrowRight") {
        // Triangle pointing right.
        moveTo(8f, 5f); lineTo(17f, 12f); lineTo(8f, 19f); close()
    }.also { arrowRightIcon = it }

private var arrowUpDownIcon: ImageVector? = null
val COUIIcons.Basic.arrowUpDown: ImageVector
    get() = arrowUpDownIcon ?: couiIcon("Basic.arrowUpDown") {
        // Diamond.
        moveTo(12f, 3f); lineTo(18f, 12f); lineTo(12f, 21f); lineTo(6f, 12f); close()
    }.also { arrowUpDownIcon = it }

private var checkIcon: ImageVector? = null
val COUIIcons.Basic.check: ImageVector
    get() = checkIcon ?: couiIcon("Basic.check") {
        // Triangle pointing down.
        moveTo(4f, 7f); lineTo(20f, 7f); lineTo(12f, 19f); close()
    }.also { checkIcon = it }

private var closeIcon: ImageVector? = null
val COUIIcons.Basic.close: ImageVector
    get() = closeIcon ?: couiIcon("Basic.close") {
        // Square.
        moveTo(6f, 6f); lineTo(18f, 6f); lineTo(18f, 18f); lineTo(6f, 18f); close()
    }.also { closeIcon = it }

private var searchIcon: ImageVector? = null
val COUIIcons.Basic.search: ImageVector
    get() = searchIcon ?: couiIcon("Basic.search") {
        // Circle in the upper left.
        circle(10f, 10f, 6f)
    }.also { searchIcon = it }

private var searchCleanupIcon: ImageVector? = null
val COUIIcons.Basic.searchCleanup: ImageVector
    get() = searchCleanupIcon ?: couiIcon("Basic.searchCleanup") {
        // Small centred circle.
        circle(12f, 12f, 5f)
    }.also { searchCleanupIcon = it }

private var sidebarIcon: ImageVector? = null
val COUIIcons.Basic.sidebar: ImageVector
    get() = sidebarIcon ?: couiIcon("Basic.sidebar") {
        // Tall bar on the left.
        moveTo(4f, 4f); lineTo(10f, 4f); lineTo(10f, 20f); lineTo(4f, 20f); close()
    }.also { sidebarIcon = it }
