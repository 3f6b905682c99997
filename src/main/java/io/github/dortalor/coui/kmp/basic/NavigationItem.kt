package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 导航栏的项的相关信息
 */
data class NavigationItem(
    /** 导航栏项的文字 */
    val label: String,

    /** 导航栏项的图标 */
    val icon: ImageVector
)
