package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * 单点开关：统一控制 MasterWater 材质视觉特效。
 *
 * 取值：
 *  - `true`（默认）= 启用 MasterWater 视觉效果。
 *  - `false` = 关闭 MasterWater 视觉效果。
 *
 * 想单独禁用某组件：用 [CompositionLocalProvider(LocalCOUIMaterialEffectEnabled provides false)]
 * 包裹其内容，其余组件仍受外部值控制。
 */
public val LocalCOUIMaterialEffectEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
