package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.Placeable

/**
 * Holds a measured group's placeable and the width passed to placeGroup.
 */
internal class FloatingToolbarMeasuredGroup(
    val placeable: Placeable,
    val allotted: Int,
)
