/*
 * Picks top-bar edge stroke presets and window fill colors from a material level, a
 * capsule-or-circle flag and a dark flag. Immersive ignores the dark flag everywhere, and Default
 * and DefaultBlur always get the same choices.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.Color

enum class TopBarMaterialLevel {
    Default,

    Immersive,

    DefaultBlur,
    ;

    /**
     * Immersive is tested first, so only shape decides its preset; strokeInWindow follows the same
     * order with its own presets.
     */
    fun stroke(isCapsule: Boolean, isDark: Boolean): StrokeEffectParams = when {
        this == Immersive -> if (isCapsule) ShadowEdgePresets.Capsule7 else ShadowEdgePresets.Circle3
        isCapsule -> if (isDark) ShadowEdgePresets.CapsuleDark else ShadowEdgePresets.CapsuleLight
        else -> if (isDark) ShadowEdgePresets.CircleDark else ShadowEdgePresets.CircleLight
    }

    fun strokeInWindow(isCapsule: Boolean, isDark: Boolean): StrokeEffectParams = when {
        this == Immersive -> if (isCapsule) ShadowEdgePresets.Capsule9 else ShadowEdgePresets.Circle5
        isCapsule -> if (isDark) ShadowEdgePresets.Capsule8Dark else ShadowEdgePresets.Capsule8Light
        else -> if (isDark) ShadowEdgePresets.Circle4Dark else ShadowEdgePresets.Circle4Light
    }

    fun windowFill(isDark: Boolean): Color = when (this) {
        Immersive -> WindowFillImmersive
        // This when is exhaustive, so a new level will not compile until it has a fill here.
        Default, DefaultBlur -> if (isDark) WindowFillDark else WindowFillLight
    }

    private companion object {
        val WindowFillLight: Color = Color(0xFFF0F0F0)

        val WindowFillDark: Color = Color(0xFF333333)

        val WindowFillImmersive: Color = Color(0x26FFFFFF)
    }
}
