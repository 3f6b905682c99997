/*
 * Holds a single shared composable lambda that draws the BackArrow vector as an icon.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import io.github.dortalor.coui.kmp.basic.Icon
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * The null content description marks the icon as decorative, and the tint is read from the current
 * theme on each composition.
 */
internal val backArrowIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = BackArrow,
        contentDescription = null,
        tint = COUITheme.colorScheme.labelPrimary
    )
}
