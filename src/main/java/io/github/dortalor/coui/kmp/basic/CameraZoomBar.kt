package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing

// Timing, zoom-rate, icon-path and easing constants for the camera zoom bar.
private const val STANDARD_VALUE_TEXT = "2.5"
private const val ZOOM_RATE_REFERENCE = 20.0f

/**
 * 25 ms per tick gives 40 zoom updates per second.
 */
private const val ZOOM_TICK_MILLIS = 25L
private const val LABELS_TAP_HOLD_MILLIS = 1000L

/**
 * Control points are (x1, y1, x2, y2) of a curve from (0,0) to (1,1). This one is a symmetric
 * ease-in-out.
 */
private val ZoomStandardEasing = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)
private val ZoomLabelEasing = CubicBezierEasing(0.5f, 0.0f, 0.3f, 1.0f)
private val ZoomMoveEaseEasing = CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)
/**
 * With x1 and y1 at the origin and x2 at 0.1, this curve rises steeply and then settles slowly.
 */
private val ZoomStepEasing = CubicBezierEasing(0.0f, 0.0f, 0.1f, 1.0f)

private const val ZOOM_SUFFIX_LARGE_FILL = "M2.325,6.19L1.191,7.325L4.867,11L1.191,14.675L2.325,15.81L6.001,12.134L9.676,15.81L10.811,14.676L7.135,11L10.811,7.324L9.676,6.19L6.001,9.866L2.325,6.19Z"
/**
 * The second subpath retraces the matching FILL outline, so the rim forms a border around the
 * filled shape.
 */
private const val ZOOM_SUFFIX_LARGE_RIM = "M0.724,7.325L2.325,5.724L6.001,9.399L9.676,5.724L11.277,7.324L7.602,11L11.277,14.676L9.676,16.277L6.001,12.601L2.325,16.276L0.724,14.675L4.4,11L0.724,7.325ZM4.866,11L1.191,14.675L2.325,15.81L6.001,12.134L9.676,15.81L10.81,14.676L7.135,11L10.811,7.324L9.676,6.19L6.001,9.866L2.325,6.19L1.191,7.325L4.866,11Z"
private const val ZOOM_SUFFIX_SMALL_FILL = "M1.592,5.748L0.746,6.594L3.15,8.998L0.746,11.402L1.594,12.25L3.998,9.846L6.401,12.249L7.247,11.403L4.844,9L7.249,6.595L6.401,5.747L3.996,8.152L1.592,5.748Z"
private const val ZOOM_SUFFIX_SMALL_RIM = "M0.213,6.594L1.592,5.215L3.996,7.618L6.401,5.213L7.782,6.595L5.377,9L7.78,11.403L6.401,12.782L3.998,10.379L1.594,12.783L0.212,11.402L2.617,8.998L0.213,6.594ZM3.15,8.998L0.746,11.402L1.594,12.25L3.998,9.846L6.401,12.249L7.247,11.403L4.844,9L7.249,6.595L6.401,5.747L3.996,8.152L1.592,5.748L0.746,6.594L3.15,8.998Z"

private val ButtonShadowAlphas =
    floatArrayOf(0.016f, 0.015f, 0.033f, 0.067f)

private const val ZOOM_RATE_BASE = 0.0152f
private const val ZOOM_RATE_SLOPE = 0.4795f
