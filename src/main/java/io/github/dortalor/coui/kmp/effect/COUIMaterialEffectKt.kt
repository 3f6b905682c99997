package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 提供 offscreen 包裹内容的背景色。默认未提供（null）。
 */
public val LocalMaterialOffscreenBase: ProvidableCompositionLocal<(() -> Color)?> =
    staticCompositionLocalOf { null }
