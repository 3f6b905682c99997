package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.Color

/**
 * Private constructor: only code inside this class can create instances.
 */
data class GuideDialogColors private constructor(
    val titleColor: Color,
    val descriptionColor: Color
)
