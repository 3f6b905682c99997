package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 一项的显示外观：图标、标题与无障碍描述。
 */
@Immutable
internal data class FloatingToolbarItemLook(
    val icon: ImageVector?,
    val title: String,
    val contentDescription: String?,
)
