package io.github.dortalor.coui.kmp.basic

import android.content.res.Resources
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Android sides of the platform declarations. Touch input has no tracked pointer to cross-position
 * a tooltip against.
 */
internal actual fun shouldEnableTooltipCrossPositioning(trackPointer: Boolean): Boolean = false

/** Width and height of the display in pixels. */
internal actual fun Density.getScreenBounds(): Pair<Float, Float> =
    Resources.getSystem().displayMetrics.let { it.widthPixels.toFloat() to it.heightPixels.toFloat() }

/** The display height without the caption bar, never below [appMinSize] dp. */
internal actual fun Density.initialContainerHeightPx(
    appMinSize: Int,
    captionBarHeight: Int,
): Int = max(getScreenBounds().second.roundToInt() - captionBarHeight, appMinSize.dp.roundToPx())

/** The display width, never below [appMinSize] dp. */
internal actual fun Density.initialContainerWidthPx(
    appMinSize: Int,
): Int = max(getScreenBounds().first.roundToInt(), appMinSize.dp.roundToPx())
