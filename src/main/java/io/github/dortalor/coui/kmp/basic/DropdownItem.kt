package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 统一的下拉列表条目数据模型。
 *
 * @param icon 可选图标。
 */
data class DropdownItem(
    val text: String,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val onClick: (() -> Unit)? = null,
    val icon: (@Composable (Modifier) -> Unit)? = null,
    val summary: String? = null,
    val children: List<DropdownItem>? = null,
    val hint: (@Composable () -> Unit)? = null,
    val alert: Boolean = false,
    val stateIcon: ImageVector? = null
)
