/*
 * Provides spot light presets, each holding a light-theme and a dark-theme intensity and blend
 * mode, plus a radius, noise and dither that fall back to SpotLightShader defaults. The accessor
 * functions pick the light or dark value from isDark, so a caller needs only the preset and the
 * current theme.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.BlendMode

/**
 * 聚光灯效果预设类型。
 *
 * @param lightIntensity/lightBlendMode 浅色模式下的结束强度与混合模式。
 * @param darkIntensity/darkBlendMode   深色模式下的结束强度与混合模式。
 * @param endRadius 动画结束时光源半径（px），默认 500。
 * @param lightNoise/darkNoise 浅/深色噪声强度，默认 0.08f。
 * @param lightDither/darkDither 浅/深色抖动强度，默认 0f；抖动按屏幕坐标固定，不随光源移动。
 */
enum class SpotLightType(
    private val lightIntensity: Float,
    private val lightBlendMode: BlendMode,
    private val darkIntensity: Float,
    private val darkBlendMode: BlendMode,
    val endRadius: Float = 500f,
    private val lightNoise: Float = SpotLightShader.Noise,
    private val darkNoise: Float = SpotLightShader.Noise,
    private val lightDither: Float = SpotLightShader.Dither,
    private val darkDither: Float = SpotLightShader.Dither,
) {
    /**
     * The positional order is light intensity, light blend mode, dark intensity, dark blend mode.
     * OpaqueSmall2, for example, uses Overlay at 1.0 in light mode but Plus at 0.15 in dark mode.
     */
    OpaqueSmall1(0.6f, BlendMode.Overlay, 0.5f, BlendMode.Overlay),
    OpaqueSmall2(1.0f, BlendMode.Overlay, 0.15f, BlendMode.Plus),
    OpaqueMedium1(0.6f, BlendMode.Overlay, 0.8f, BlendMode.Overlay),
    OpaqueMedium2(1.0f, BlendMode.Overlay, 0.15f, BlendMode.Plus),
    TransparentMedium1(0.5f, BlendMode.Overlay, 0.3f, BlendMode.Overlay),
    /**
     * This is the only preset that widens the end radius; every other entry keeps 500.
     */
    TranslucentLarge1(0.6f, BlendMode.Overlay, 0.1f, BlendMode.Overlay, endRadius = 800f),
    /** 胶囊（宽 > 高）专属：两侧 noise 加大，浅色下加抖动 */
    Capsule2(1.0f, BlendMode.Overlay, 0.15f, BlendMode.Plus, lightNoise = 0.30f, darkNoise = 0.10f, lightDither = 1.0f),
    /**
     * The semicolon ends the entry list so the member functions can follow.
     */
    ;

    /** 根据当前主题返回对应的结束强度 */
    fun endIntensity(isDark: Boolean): Float = if (isDark) darkIntensity else lightIntensity

    /** 根据当前主题返回对应的混合模式 */
    fun blendMode(isDark: Boolean): BlendMode = if (isDark) darkBlendMode else lightBlendMode

    /** 根据当前主题返回对应的噪声强度 */
    fun noise(isDark: Boolean): Float = if (isDark) darkNoise else lightNoise

    /** 根据当前主题返回对应的抖动强度 */
    fun dither(isDark: Boolean): Float = if (isDark) darkDither else lightDither
}
