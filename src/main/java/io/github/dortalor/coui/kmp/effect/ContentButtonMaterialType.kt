/*
 * Maps each content-button style to the effects it draws with. The spot-light type and drawable
 * flag are fixed per constant. backdropSpec picks a backdrop and stroke picks an edge preset, both
 * from the theme and enabled state. Callers pass the current isDark and enabled values on every
 * call, and nothing is cached between calls, though Secondary and Transparent hand back shared
 * companion specs. The Drawable constants reuse the spot-light types of their plain counterparts
 * but get no backdrop and their own stroke presets.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color

enum class ContentButtonMaterialType(
    val spotLight: SpotLightType,
    val drawable: Boolean = false,
) {
    Primary(spotLight = SpotLightType.OpaqueMedium1),
    Secondary(spotLight = SpotLightType.OpaqueMedium2),
    Transparent(spotLight = SpotLightType.TransparentMedium1),
    DrawablePrimary(spotLight = SpotLightType.OpaqueMedium1, drawable = true),
    DrawableSecondary(spotLight = SpotLightType.OpaqueMedium2, drawable = true),
    DrawableTransparent(spotLight = SpotLightType.TransparentMedium1, drawable = true);

    /**
     * Returns null for the three Drawable constants, so callers must handle a missing backdrop;
     * fill is only read by Primary.
     */
    fun backdropSpec(
        isDark: Boolean,
        enabled: Boolean,
        fill: Color,
    ): MaterialBackdropSpec? {
        return when (this) {
            // Enabled Primary keeps fill's RGB but replaces its alpha: light gives 229/255 ≈ 0.898
            // and dark gives 230/255 ≈ 0.902. A new spec is built on each call.
            Primary -> if (enabled) {
                MaterialBackdropSpec(
                    blurRadiusPx = PrimaryBlurRadiusPx,
                    layer1 = fill.copy(alpha = (if (isDark) 230f else 229f) / 255f),
                    mode1 = BlendMode.SrcOver,
                    layer2 = if (isDark) Color(0x19FFFFFF) else Color(0x00FFFFFF),
                    mode2 = BlendMode.Overlay,
                )
            } else {
                // Disabled Primary ignores isDark: fill alpha drops to 77/255 ≈ 0.302, and layer2
                // is the same in both themes.
                MaterialBackdropSpec(
                    blurRadiusPx = PrimaryBlurRadiusPx,
                    layer1 = fill.copy(
                        alpha = 77f / 255f,
                    ),
                    mode1 = BlendMode.SrcOver,
                    layer2 = Color(0x19FFFFFF),
                    mode2 = BlendMode.Overlay,
                )
            }

            // Secondary and Transparent return shared instances from the companion, so the same
            // object comes back on every call.
            Secondary -> if (isDark) SecondaryBackdropDark else SecondaryBackdropLight

            Transparent -> TransparentBackdrop

            DrawablePrimary,
            DrawableSecondary,
            DrawableTransparent,
                -> null
        }
    }

    /**
     * Every constant maps to a stroke preset, so this never returns null.
     */
    fun stroke(
        isDark: Boolean,
        enabled: Boolean,
    ): StrokeEffectParams {
        return when (this) {
            // Disabled is tested before theme. With isDark=true and enabled=false, the first
            // branch fails and the second matches, giving the DisabledDark preset rather than the
            // enabled Dark one.
            Primary -> when {
                !enabled && !isDark -> ShadowEdgePresets.ContentCapsule1DisabledLight
                !enabled -> ShadowEdgePresets.ContentCapsule1DisabledDark
                isDark -> ShadowEdgePresets.ContentCapsule1Dark
                else -> ShadowEdgePresets.ContentCapsule1Light
            }

            Secondary -> when {
                !enabled && !isDark -> ShadowEdgePresets.ContentCapsule2DisabledLight
                !enabled -> ShadowEdgePresets.ContentCapsule2DisabledDark
                isDark -> ShadowEdgePresets.ContentCapsule2Dark
                else -> ShadowEdgePresets.ContentCapsule2Light
            }

            // Transparent has one preset per enabled state and ignores isDark.
            Transparent -> if (enabled) {
                ShadowEdgePresets.ContentCapsule3
            } else {
                ShadowEdgePresets.ContentCapsule3Disabled
            }

            DrawablePrimary -> when {
                !enabled && !isDark -> ShadowEdgePresets.ContentCapsule4DisabledLight
                !enabled -> ShadowEdgePresets.ContentCapsule4DisabledDark
                isDark -> ShadowEdgePresets.ContentCapsule4Dark
                else -> ShadowEdgePresets.ContentCapsule4Light
            }

            DrawableSecondary -> when {
                !enabled && !isDark -> ShadowEdgePresets.ContentCapsule5DisabledLight
                !enabled -> ShadowEdgePresets.ContentCapsule5DisabledDark
                isDark -> ShadowEdgePresets.ContentCapsule5Dark
                else -> ShadowEdgePresets.ContentCapsule5Light
            }

            DrawableTransparent -> when {
                !enabled && !isDark -> ShadowEdgePresets.ContentCapsule6DisabledLight
                !enabled -> ShadowEdgePresets.ContentCapsule6DisabledDark
                isDark -> ShadowEdgePresets.ContentCapsule6Dark
                else -> ShadowEdgePresets.ContentCapsule6Light
            }
        }
    }

    /**
     * Private, so these specs are reachable only through backdropSpec. Primary uses the 10 px
     * radius, while Secondary and Transparent use the 25 px one.
     */
    private companion object {
        val PrimaryBlurRadiusPx: Float = 10f
        val ContentBlurRadiusPx: Float = 25f

        val SecondaryBackdropLight: MaterialBackdropSpec =
            MaterialBackdropSpec(
                blurRadiusPx = ContentBlurRadiusPx,
                layer1 = Color(0xCCFFFFFF),
                mode1 = BlendMode.SrcOver,
                layer2 = Color(0x00FFFFFF),
                mode2 = BlendMode.SrcOver,
            )

        val SecondaryBackdropDark: MaterialBackdropSpec =
            MaterialBackdropSpec(
                blurRadiusPx = ContentBlurRadiusPx,
                layer1 = Color(0x33FFFFFF),
                mode1 = BlendMode.SrcOver,
                layer2 = Color(0x00FFFFFF),
                mode2 = BlendMode.SrcOver,
            )

        val TransparentBackdrop: MaterialBackdropSpec =
            MaterialBackdropSpec(
                blurRadiusPx = ContentBlurRadiusPx,
                layer1 = Color(0x3F333333),
                mode1 = BlendMode.Overlay,
                layer2 = Color(0x3FFFFFFF),
                mode2 = BlendMode.Luminosity,
            )
    }
}
