package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 包含 [StatusSwitchingPreference] 的默认值。
 */
object StatusSwitchingPreferenceDefaults {
    /** start 区域与左边距的距离。 */
    val WidgetMarginStart = 16.dp

    /** 状态颜色。 */
    @Composable
    fun statusColor(): Color = COUITheme.colorScheme.labelSecondary
}
