package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Holds the filled and outlined dot colors for [COUISimpleLock].
 */
@Immutable
data class SimpleLockColors(
    val filledColor: Color,
    val outlinedColor: Color,
)
