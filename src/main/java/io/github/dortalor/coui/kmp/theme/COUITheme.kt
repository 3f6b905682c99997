package io.github.dortalor.coui.kmp.theme

import androidx.compose.runtime.Composable

/**
 * Top-level access façade for the COUI theme.
 *
 * All accessors are @Composable and read through composition locals.
 */
object COUITheme {
    val colorScheme: Colors
        @Composable get() = LocalColors.current

    val textStyles: TextStyles
        @Composable get() = LocalTextStyles.current

    val colorSchemeMode: ColorSchemeMode
        @Composable get() = LocalColorSchemeMode.current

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
