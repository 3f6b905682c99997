/*
 * Gives callers a Modifier entry point that appends a PercentWidthElement. When enabled is false
 * it returns the chain untouched, so the node is removed rather than kept inactive.
 */
@file:JvmName("PercentWidthKt")

package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.Modifier

fun Modifier.percentWidth(
    gridNumber: Int = -1,
    type: PercentWidthType = PercentWidthType.Default,
    marginType: GridMarginType = GridMarginType.Large,
    mode: PercentWidthMode = PercentWidthMode.Padding,
    parentChildHierarchy: Boolean = false,
    enabled: Boolean = true,
): Modifier = if (enabled) {
    this then
        PercentWidthElement(
            gridNumber = gridNumber,
            type = type,
            marginType = marginType,
            mode = mode,
            parentChildHierarchy = parentChildHierarchy,
        )
} else {
    this
}
