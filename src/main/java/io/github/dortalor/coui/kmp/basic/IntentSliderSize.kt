/*
 * Three size presets, each pairing a resting track height and thumb radius with larger maxima.
 * Small has the thinnest resting track, yet the same maxima as Large.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 三档轨道/滑块尺寸。
 */
enum class IntentSliderSize(
    val trackHeight: Dp,
    val maxTrackHeight: Dp,
    val thumbRadius: Dp,
    val thumbMaxRadius: Dp,
) {
    Default(
        trackHeight = 4.dp,
        maxTrackHeight = 6.dp,
        thumbRadius = 4.dp,
        thumbMaxRadius = 5.dp,
    ),
    Small(
        trackHeight = 2.dp,
        maxTrackHeight = 10.dp,
        thumbRadius = 3.dp,
        thumbMaxRadius = 8.dp,
    ),
    Large(
        trackHeight = 6.dp,
        maxTrackHeight = 10.dp,
        thumbRadius = 5.dp,
        thumbMaxRadius = 8.dp,
    ),
}
