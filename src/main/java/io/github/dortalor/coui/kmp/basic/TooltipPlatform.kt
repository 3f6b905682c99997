package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Density

/**
 * Each platform target provides its own actual for these declarations.
 */
internal expect fun shouldEnableTooltipCrossPositioning(trackPointer: Boolean): Boolean

internal expect fun Density.getScreenBounds(): Pair<Float, Float>

internal expect fun Density.initialContainerHeightPx(
    appMinSize: Int,
    captionBarHeight: Int,
): Int

internal expect fun Density.initialContainerWidthPx(
    appMinSize: Int,
): Int
