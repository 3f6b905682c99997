/*
 * Carries one generated Material 3 scheme and turns it into the library's Colors.
 * mapMd3RolesToCOUIColorsCommon copies the built-in light or dark palette and overwrites the
 * fields it names, so every other Colors field keeps its built-in value. Many COUI colours reuse
 * one role. Primary feeds the text, link and button accents directly, and through withAlpha it
 * also feeds the secondary, disable and focus tints. The surface, container and outline roles feed
 * labels, backgrounds, cards and dividers.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.graphics.Color

/**
 * The Material 3 roles of one generated scheme that colorsFromSeed passes on, in its order.
 */
internal data class MonetRoles(
    val primary: Color,
    val onPrimary: Color,
    val primaryFixed: Color,
    val onPrimaryFixed: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val surfaceContainerHighest: Color,
    val outline: Color,
    val outlineVariant: Color,
    val onSurfaceVariant: Color,
)

/**
 * Maps Material 3 roles onto COUI colours. Roles with no Material 3 counterpart keep the built-in
 * light or dark value. In light, cards sit on the tinted container over the surface; in dark, on
 * the container over the background.
 */
internal fun mapMd3RolesToCOUIColorsCommon(roles: MonetRoles, dark: Boolean): Colors {
    /**
     * Light and dark differ in the base palette, in the alpha given to secondary and focus, and in
     * which roles feed the background and card fields. For example, backgroundTop is
     * surfaceContainerHigh in dark but surface in light, and cardPressed is
     * surfaceContainerHighest in dark but surfaceContainerHigh in light.
     */
    val base = if (dark) darkColors() else lightColors()
    return base.copy(
        primary = roles.primary,
        onPrimary = roles.onPrimary,
        primaryText = roles.primary,
        primaryTextOnPopup = roles.primary,
        secondary = withAlpha(roles.primary, if (dark) 64 else 38),
        secondaryVariant = withAlpha(roles.primary, 77),
        secondaryContainer = roles.secondaryContainer,
        error = roles.error,
        errorTextBg = roles.error,
        link = roles.primary,
        labelPrimary = roles.onSurface,
        labelSecondary = roles.onSurfaceVariant,
        labelOnColor = roles.onPrimary,
        disable = withAlpha(roles.primary, 77),
        surface = roles.surface,
        onSurface = roles.onSurface,
        onSurfaceVariantSummary = roles.onSurfaceVariant,
        surfaceContainerHigh = roles.surfaceContainerHigh,
        surfaceContainerHighest = roles.surfaceContainerHighest,
        backgroundWithCard = if (dark) roles.background else roles.surfaceContainer,
        backgroundTop = if (dark) roles.surfaceContainerHigh else roles.surface,
        cardBackground = if (dark) roles.surfaceContainer else roles.surface,
        cardPressed = if (dark) roles.surfaceContainerHighest else roles.surfaceContainerHigh,
        divider = roles.outlineVariant,
        outline = roles.outline,
        focus = withAlpha(roles.primary, if (dark) 51 else 31),
        focusOutline = withAlpha(roles.primary, 102),
        neutralButton = roles.secondaryContainer,
        onTransparentButton = roles.primary,
        disabledOnTransparentButton = withAlpha(roles.primary, 77),
    )
}
