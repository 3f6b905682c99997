package io.github.dortalor.coui.kmp.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.utils.COUIIndication

/**
 * Top-level access façade for the COUI theme.
 *
 * All accessors are @Composable and read through composition locals.
 */
object COUITheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current

    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current

    val colorSchemeMode: ColorSchemeMode
        @Composable get() = LocalColorSchemeMode.current ?: ColorSchemeMode.System

    val isDark: Boolean
        /**
         * This reads the supplied Colors, not colorSchemeMode, so it follows whichever scheme is
         * actually provided.
         */
        @Composable get() = LocalColors.current.isDark

    val isDynamicColor: Boolean
        @Composable get() = when (colorSchemeMode) {
            // Only the three Monet modes count as dynamic. Any mode not listed here yields false.
            ColorSchemeMode.MonetSystem,
            ColorSchemeMode.MonetLight,
            ColorSchemeMode.MonetDark,
            -> true
            else -> false
        }
}

/**
 * Provides the colours the [controller] picks, the [textStyles], the colour-scheme mode and a
 * [COUIIndication] that follows the scheme's light or dark mode to [content], whose content
 * colour starts as labelPrimary.
 */
@Composable
fun COUITheme(
    controller: ThemeController = remember { ThemeController() },
    textStyles: TextStyles = LocalTextStyles.current,
    content: @Composable () -> Unit,
) {
    val systemDark = isSystemInDarkTheme()
    val colors = remember(
        controller.colorSchemeMode, controller.keyColor, controller.paletteStyle, controller.colorSpec, systemDark,
    ) { controller.colors(systemDark) }
    // One instance per theme, updated in place, so readers of the old instance see new styles.
    val rememberedTextStyles = remember { textStyles.copy() }.apply { updateTextStylesFrom(textStyles) }
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTextStyles provides rememberedTextStyles,
        LocalColorSchemeMode provides controller.colorSchemeMode,
        LocalContentColor provides colors.labelPrimary,
        // A light base colour picks the indication's dark-theme layers.
        LocalIndication provides COUIIndication(color = if (colors.isDark) Color.White else Color.Black),
        content = content,
    )
}
