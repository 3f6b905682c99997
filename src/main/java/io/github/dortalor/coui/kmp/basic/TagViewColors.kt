/*
 * Holds the container, content and stroke colours of a tag.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class TagViewColors(
    val containerColor: Color,
    val contentColor: Color,
    val strokeColor: Color
)
