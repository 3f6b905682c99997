/*
 * Groups the four colors a camera record timer draws with into one immutable value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class CameraRecordTimerColors(
    val backgroundColor: Color,
    val contentColor: Color,
    val strokeColor: Color,
    val dotColor: Color,
)
