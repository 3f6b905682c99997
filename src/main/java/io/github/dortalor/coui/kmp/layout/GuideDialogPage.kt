package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.painter.Painter

/**
 * Guide dialog content for one page. [imageContentDescription] describes [image].
 */
data class GuideDialogPage(
    val title: String? = null,
    val description: String? = null,
    val image: Painter? = null,
    val imageContentDescription: String? = null,
)
