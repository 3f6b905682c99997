package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.Color

/**
 * Title and description colours of the guide dialog pages.
 */
data class GuideDialogColors(
    val titleColor: Color,
    val descriptionColor: Color
)
