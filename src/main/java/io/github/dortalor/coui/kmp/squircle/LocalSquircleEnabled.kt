package io.github.dortalor.coui.kmp.squircle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported

/**
 * 是否启用 squircle（着色器）模式。
 */
val LocalSquircleEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * 解析最终是否应使用 squircle 视觉样式。
 */
@Composable
@ReadOnlyComposable
fun isSquircleEnabled(): Boolean = LocalSquircleEnabled.current && isRuntimeShaderSupported()
