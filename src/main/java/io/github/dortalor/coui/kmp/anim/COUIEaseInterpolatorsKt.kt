/*
 * Four fixed cubic Bézier easing curves; each passes two control points (x1, y1, x2, y2) to
 * CubicBezierEasing, which pins the ends at (0,0) and (1,1).
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

val COUIEaseEasing: Easing = CubicBezierEasing(0.33f, 0.00f, 0.67f, 1.00f)
val COUIInEaseEasing: Easing = CubicBezierEasing(0.00f, 0.00f, 0.10f, 1.00f)
val COUIMoveEaseEasing: Easing = CubicBezierEasing(0.30f, 0.00f, 0.10f, 1.00f)
val COUIOutEaseEasing: Easing = CubicBezierEasing(0.30f, 0.00f, 1.00f, 1.00f)
