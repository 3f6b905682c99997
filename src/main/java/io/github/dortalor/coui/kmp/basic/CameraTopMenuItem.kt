package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.painter.Painter

/**
 * One button of [CameraTopMenu]. Tapping it reports [key]; an item with [options] opens a panel
 * with one row per [CameraTopMenuOptionRow] (a single row opens in place of the button).
 */
data class CameraTopMenuItem(
    val key: String,
    val Icon: Painter,
    val contentDescription: String? = null,
    val options: List<CameraTopMenuOptionRow> = emptyList(),
)
