package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * One action of an [ExpandableFloatingActionButton]: a small button showing [icon], an optional
 * [label] beside it, and [onClick], run when either is tapped. Unspecified colours fall back to
 * the theme primary (white for the label text).
 */
class FloatingActionButtonItem(
    val icon: @Composable () -> Unit,
    val label: String? = null,
    val enabled: Boolean = true,
    val containerColor: Color = Color.Unspecified,
    val labelContainerColor: Color = Color.Unspecified,
    val labelColor: Color = Color.Unspecified,
    val onClick: () -> Unit,
)
