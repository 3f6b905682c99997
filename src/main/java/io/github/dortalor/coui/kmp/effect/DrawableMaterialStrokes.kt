package io.github.dortalor.coui.kmp.effect

/**
 * These strokes depend only on the theme, never on an enabled flag.
 */
object DrawableMaterialStrokes {
    fun navigationBar(isDark: Boolean): StrokeEffectParams =
        if (isDark) ShadowEdgePresets.capsule12Dark else ShadowEdgePresets.capsule12Light

    fun toolbar(isDark: Boolean): StrokeEffectParams =
        if (isDark) ShadowEdgePresets.capsule13Dark else ShadowEdgePresets.capsule13Light

    fun segmentButton(isDark: Boolean): StrokeEffectParams =
        if (isDark) ShadowEdgePresets.capsule11Dark else ShadowEdgePresets.capsule11Light
}
