/*
 * Groups the content, compact container and shadow colors of a camera countdown.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraCountdownColors(
    val contentColor: Color,
    val compactContainerColor: Color,
    val shadowColor: Color
)
