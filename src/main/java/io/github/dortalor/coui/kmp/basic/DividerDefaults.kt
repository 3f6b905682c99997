package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/** Theme-derived defaults for dividers. */
object DividerDefaults {
    /**
     * Hairline weight. Drawn snapped to whole physical pixels (see [HorizontalDivider]).
     */
    val Thickness: Dp = 0.33.dp

    /** Standard start inset for a divider drawn inside a card. */
    val CardInset: Dp = 16.dp

    /** Divider color taken from the theme's divider token. */
    val DividerColor: Color
        /**
         * A composable getter is used so the color follows the current COUITheme scheme instead of
         * being read once.
         */
        @Composable get() = COUITheme.colorScheme.divider
}
