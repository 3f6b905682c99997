/*
 * Picks the edge stroke preset for navigation bar, toolbar and segment button surfaces; each
 * function returns the Dark preset when isDark is true and the Light one otherwise.
 */
package io.github.dortalor.coui.kmp.effect

object DrawableMaterialStrokes {
    fun navigationBar(isDark: Boolean): StrokeEffectParams =
        if (isDark) ShadowEdgePresets.Capsule12Dark else ShadowEdgePresets.Capsule12Light

    fun toolbar(isDark: Boolean): StrokeEffectParams =
        if (isDark) ShadowEdgePresets.Capsule13Dark else ShadowEdgePresets.Capsule13Light

    fun segmentButton(isDark: Boolean): StrokeEffectParams =
        if (isDark) ShadowEdgePresets.Capsule11Dark else ShadowEdgePresets.Capsule11Light
}
