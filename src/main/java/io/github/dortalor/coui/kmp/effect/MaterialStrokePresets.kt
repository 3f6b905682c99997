/*
 * Holds fixed MaterialStrokeParams values, a light and a dark one each for dialog, sheet and popup
 * surfaces. materialStroke picks one of a light/dark pair by theme, so callers should pass both
 * halves of the same surface. Every preset shares PanelEdge, a lineAngle of 0, a fadeWidthScale of
 * 1 and a fadeAlphaOut of 0. They differ in shadow spec, line alpha and fade-in alpha, and in line
 * width: 4.dp for light and 2.dp for dark.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.unit.dp

/**
 * Material highlight stroke presets, one dark/light pair per surface kind.
 */
object MaterialStrokePresets {
    /**
     * The dialog pair is the only one using CapsuleShadow; sheets and popups use PanelShadow.
     */
    val DialogLight =
        MaterialStrokeParams(
            edge = ShadowEdgePresets.PanelEdge,
            shadow = ShadowEdgePresets.CapsuleShadow,
            lineWidth = 4.dp,
            lineAlpha = 0.6f,
            lineAngle = 0.0f,
            fadeWidthScale = 1.0f,
            fadeAlphaIn = 0.4f,
            fadeAlphaOut = 0.0f,
        )

    /**
     * Its fadeAlphaIn of 0.03 is the smallest of all presets, so the dark dialog's inner shadow is
     * the faintest.
     */
    val DialogDark =
        MaterialStrokeParams(
            edge = ShadowEdgePresets.PanelEdge,
            shadow = ShadowEdgePresets.CapsuleShadow,
            lineWidth = 2.dp,
            lineAlpha = 0.3f,
            lineAngle = 0.0f,
            fadeWidthScale = 1.0f,
            fadeAlphaIn = 0.03f,
            fadeAlphaOut = 0.0f,
        )

    val SheetLight =
        MaterialStrokeParams(
            edge = ShadowEdgePresets.PanelEdge,
            shadow = ShadowEdgePresets.PanelShadow,
            lineWidth = 4.dp,
            lineAlpha = 0.8f,
            lineAngle = 0.0f,
            fadeWidthScale = 1.0f,
            fadeAlphaIn = 0.4f,
            fadeAlphaOut = 0.0f,
        )

    val SheetDark =
        MaterialStrokeParams(
            edge = ShadowEdgePresets.PanelEdge,
            shadow = ShadowEdgePresets.PanelShadow,
            lineWidth = 2.dp,
            lineAlpha = 0.15f,
            lineAngle = 0.0f,
            fadeWidthScale = 1.0f,
            fadeAlphaIn = 0.1f,
            fadeAlphaOut = 0.0f,
        )

    /**
     * With lineAlpha and fadeAlphaIn both at 0.9, the light popup has the strongest edge and
     * shadow of any preset.
     */
    val PopupLight =
        MaterialStrokeParams(
            edge = ShadowEdgePresets.PanelEdge,
            shadow = ShadowEdgePresets.PanelShadow,
            lineWidth = 4.dp,
            lineAlpha = 0.9f,
            lineAngle = 0.0f,
            fadeWidthScale = 1.0f,
            fadeAlphaIn = 0.9f,
            fadeAlphaOut = 0.0f,
        )

    val PopupDark =
        MaterialStrokeParams(
            edge = ShadowEdgePresets.PanelEdge,
            shadow = ShadowEdgePresets.PanelShadow,
            lineWidth = 2.dp,
            lineAlpha = 0.4f,
            lineAngle = 0.0f,
            fadeWidthScale = 1.0f,
            fadeAlphaIn = 0.1f,
            fadeAlphaOut = 0.0f,
        )

    /** Default corner weight passed to the shader. */
    val CornerWeight = 3.0f
}
