package io.github.dortalor.coui.kmp.shader

import android.os.Build
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush

/** AGSL 运行时着色器：Android 上即平台的 [android.graphics.RuntimeShader]（API 33+）。 */
typealias RuntimeShader = android.graphics.RuntimeShader

/** API 33+ 支持 RuntimeShader */
fun isRuntimeShaderSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

/** 以此着色器作画刷；uniform 在绘制前设置。 */
fun RuntimeShader.asBrush(): Brush = ShaderBrush(this)

/** 作为 Compose 的 [Shader]（Android 上即平台 Shader）。 */
fun RuntimeShader.asComposeShader(): Shader = this
