/*
 * Pairs a page index with an alpha Animatable that starts at 0, so the page begins fully
 * transparent.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable

internal class ChipTabContentPage(
    val index: Int,
) {
    // Visibility threshold of 1/256 alpha.
    val alpha = Animatable(
        initialValue = 0f,
        visibilityThreshold = 0.00390625f,
    )
}
