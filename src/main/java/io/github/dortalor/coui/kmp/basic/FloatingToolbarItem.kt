package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 悬浮工具条条目：点击回调、可选的 [icon] 矢量图、[title] 文本、无障碍描述、
 * 所属分组 [group]、是否启用、是否显示未读红点以及可选的稳定身份 [key]。
 */
@Immutable
data class FloatingToolbarItem(
    val onClick: () -> Unit,
    val icon: ImageVector? = null,
    val title: String = "",
    val contentDescription: String? = null,
    val group: Int = 0,
    val enabled: Boolean = true,
    val showRedDot: Boolean = false,
    val key: Any? = null,
)
