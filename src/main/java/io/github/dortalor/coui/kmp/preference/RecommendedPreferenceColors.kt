/*
 * Three colors for a recommended preference: container, title and item.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

public data class RecommendedPreferenceColors(
    val containerColor: Color,
    val titleColor: Color,
    val itemColor: Color
)
