package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

private const val SELECTED_PRESSED_ALPHA = 0.6901961f
private const val CALENDAR_MAX_FONT_SCALE = 1.15f
private const val PAGE_SCROLL_DURATION_MILLIS = 300
private const val EXPAND_SWAP_DELAY_MILLIS = 120
private const val SELECT_DURATION_MILLIS = 280
private const val DESELECT_DURATION_MILLIS = 150
private const val FADE_IN_DURATION_MILLIS = 280
private const val FADE_OUT_DURATION_MILLIS = 150

/**
 * Starts fast and settles slowly into the end value.
 */
private val CalendarPageEasing = CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)
private val CalendarFadeOutEasing = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)
private val CalendarButtonPressRadius = 24.dp

/**
 * Left-pointing open chevron. The path is never closed, so it suits a stroke; filling it would
 * implicitly close it into a triangle.
 */
private val ChevronPath = Path().apply {
    moveTo(13.84f, 5.636f)
    lineTo(7.829f, 11.646f)
    cubicTo(7.634f, 11.842f, 7.634f, 12.158f, 7.829f, 12.354f)
    lineTo(13.84f, 18.364f)
}

/**
 * Closed downward-pointing triangle with rounded corners, so it can be filled.
 */
private val ArrowPath = Path().apply {
    moveTo(4.1f, 5.5f)
    lineTo(11.9f, 5.5f)
    quadraticTo(12.5f, 5.5f, 12.5f, 6.1f)
    quadraticTo(12.5f, 6.3f, 12.37f, 6.48f)
    lineTo(8.58f, 11.22f)
    quadraticTo(8.03f, 11.72f, 7.47f, 11.22f)
    lineTo(3.63f, 6.48f)
    quadraticTo(3.37f, 5.95f, 3.72f, 5.63f)
    quadraticTo(3.9f, 5.5f, 4.1f, 5.5f)
    close()
}
