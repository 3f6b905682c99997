/*
 * Turns a colour-scheme mode, optional key colour, palette style and spec version into a Colors
 * set for a given system dark setting. The controller's properties are Compose snapshot state, so
 * composables that call colors() recompose when any of them is reassigned. colors() first resolves
 * darkness, then either picks the built-in light or dark colours or builds a materialkolor
 * DynamicScheme, copies its roles into MonetRoles and hands them to mapMd3RolesToCOUIColorsCommon.
 * monetSystemColors reuses that same seed path.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.materialkolor.dynamiccolor.ColorSpec
import com.materialkolor.hct.Hct
import com.materialkolor.scheme.DynamicScheme
import com.materialkolor.scheme.SchemeContent
import com.materialkolor.scheme.SchemeExpressive
import com.materialkolor.scheme.SchemeFidelity
import com.materialkolor.scheme.SchemeFruitSalad
import com.materialkolor.scheme.SchemeMonochrome
import com.materialkolor.scheme.SchemeNeutral
import com.materialkolor.scheme.SchemeRainbow
import com.materialkolor.scheme.SchemeTonalSpot
import com.materialkolor.scheme.SchemeVibrant

/**
 * Holds the colour-scheme mode that COUITheme applies. System, Light and Dark give the built-in
 * colours; the Monet modes give colours generated from [keyColor], or the default Monet colours
 * while it is null. System and MonetSystem follow the system's dark setting.
 */
@Stable
class ThemeController(
    colorSchemeMode: ColorSchemeMode = ColorSchemeMode.System,
    keyColor: Color? = null,
    paletteStyle: ThemePaletteStyle = ThemePaletteStyle.TonalSpot,
    colorSpec: ThemeColorSpec = ThemeColorSpec.Spec2021,
) {
    /**
     * Assigning any of these is enough for readers in composition to see the change; no separate
     * refresh call exists.
     */
    var colorSchemeMode by mutableStateOf(colorSchemeMode)
    var keyColor by mutableStateOf(keyColor)
    var paletteStyle by mutableStateOf(paletteStyle)
    var colorSpec by mutableStateOf(colorSpec)

    /**
     * Only the System pair reads systemDark; MonetDark, for example, returns true even when
     * systemDark is false.
     */
    fun isDark(systemDark: Boolean): Boolean = when (colorSchemeMode) {
        ColorSchemeMode.System, ColorSchemeMode.MonetSystem -> systemDark
        ColorSchemeMode.Light, ColorSchemeMode.MonetLight -> false
        ColorSchemeMode.Dark, ColorSchemeMode.MonetDark -> true
    }

    /**
     * Darkness is resolved once before the branch, so the built-in and Monet paths get the same
     * flag.
     */
    fun colors(systemDark: Boolean): Colors {
        val dark = isDark(systemDark)
        return when (colorSchemeMode) {
            ColorSchemeMode.System, ColorSchemeMode.Light, ColorSchemeMode.Dark ->
                if (dark) darkColors() else lightColors()
            // With a null keyColor, the controller's paletteStyle and colorSpec have no effect,
            // because monetSystemColors passes its own fixed values.
            ColorSchemeMode.MonetSystem, ColorSchemeMode.MonetLight, ColorSchemeMode.MonetDark ->
                keyColor?.let { colorsFromSeed(it, colorSpec, paletteStyle, dark) } ?: monetSystemColors(dark)
        }
    }
}

/**
 * A read outside any provider yields null. Being a static local, a changed provided value
 * recomposes the whole provided subtree rather than only its readers.
 */
internal val LocalColorSchemeMode: ProvidableCompositionLocal<ColorSchemeMode?> =
    staticCompositionLocalOf<ColorSchemeMode?> { null }

internal fun colorsFromSeed(
    seed: Color,
    colorSpec: ThemeColorSpec,
    paletteStyle: ThemePaletteStyle,
    dark: Boolean
): Colors {
    // Only these styles use SPEC_2025; all others fall back to SPEC_2021
    val isSpec2025Supported = when (paletteStyle) {
        ThemePaletteStyle.TonalSpot,
        ThemePaletteStyle.Neutral,
        ThemePaletteStyle.Vibrant,
        ThemePaletteStyle.Expressive -> true
        else -> false
    }

    // Example: Spec2025 with Rainbow resolves to SPEC_2021, while Spec2025 with Vibrant resolves
    // to SPEC_2025.
    val internalSpec = if (colorSpec == ThemeColorSpec.Spec2025 && isSpec2025Supported) {
        ColorSpec.SpecVersion.SPEC_2025
    } else {
        ColorSpec.SpecVersion.SPEC_2021
    }

    // The seed goes through ARGB into HCT, the colour space the scheme constructors take.
    val hctColor = Hct.fromInt(seed.toArgb())
    // Schemes are built for the phone platform
    val scheme: DynamicScheme = when (paletteStyle) {
        // Every branch passes contrast level 0.0, so only the seed, darkness, spec version and
        // scheme class differ between calls.
        ThemePaletteStyle.TonalSpot -> SchemeTonalSpot(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.Neutral -> SchemeNeutral(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.Vibrant -> SchemeVibrant(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.Expressive -> SchemeExpressive(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.Rainbow -> SchemeRainbow(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.FruitSalad -> SchemeFruitSalad(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.Monochrome -> SchemeMonochrome(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.Fidelity -> SchemeFidelity(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
        ThemePaletteStyle.Content -> SchemeContent(hctColor, dark, 0.0, internalSpec, DynamicScheme.Platform.PHONE)
    }

    // Arguments are positional and all are Colors, so their order must match MonetRoles'
    // parameters; swapping two lines still compiles but puts colours in the wrong roles.
    val roles = MonetRoles(
        Color(scheme.primary),
        Color(scheme.onPrimary),
        Color(scheme.primaryFixed),
        Color(scheme.onPrimaryFixed),
        Color(scheme.error),
        Color(scheme.onError),
        Color(scheme.errorContainer),
        Color(scheme.onErrorContainer),
        Color(scheme.primaryContainer),
        Color(scheme.onPrimaryContainer),
        Color(scheme.secondary),
        Color(scheme.onSecondary),
        Color(scheme.secondaryContainer),
        Color(scheme.onSecondaryContainer),
        Color(scheme.tertiaryContainer),
        Color(scheme.onTertiaryContainer),
        Color(scheme.background),
        Color(scheme.onBackground),
        Color(scheme.surface),
        Color(scheme.onSurface),
        Color(scheme.surfaceVariant),
        Color(scheme.surfaceContainer),
        Color(scheme.surfaceContainerHigh),
        Color(scheme.surfaceContainerHighest),
        Color(scheme.outline),
        Color(scheme.outlineVariant),
        Color(scheme.onSurfaceVariant)
    )

    // The dark flag that built the scheme is passed on unchanged to the mapping.
    return mapMd3RolesToCOUIColorsCommon(roles, dark)
}

/**
 * Monet colors generated from the default seed color with the TonalSpot style.
 */
internal fun monetSystemColors(dark: Boolean): Colors {
    // This always uses Spec2021 and TonalSpot, whatever the calling controller has set.
    return colorsFromSeed(Color(0xFF6750A4), ThemeColorSpec.Spec2021, ThemePaletteStyle.TonalSpot, dark)
}
