/*
 * Holds the default labels for the security dialog's checkbox and buttons, and builds its color
 * set with defaults taken from the theme.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default values for [COUISecurityDialog].
 */
public object SecurityDialogDefaults {

    public val checkboxText: String = "Don't ask me again"
    public val confirmText: String = "OK"
    public val cancelText: String = "Cancel"

    /**
     * The defaults read COUITheme.colorScheme, so this must run inside composition. Because
     * remember is keyed on all three colors, the same SecurityDialogColors instance is kept across
     * recompositions until any of the colors changes.
     */
    @Composable
    public fun securityDialogColors(
        statementColor: Color = COUITheme.colorScheme.labelSecondary,
        linkColor: Color = COUITheme.colorScheme.primary,
        checkboxTextColor: Color = COUITheme.colorScheme.labelSecondary,
    ): SecurityDialogColors = remember(
        statementColor,
        linkColor,
        checkboxTextColor,
    ) {
        SecurityDialogColors(
            statementColor = statementColor,
            linkColor = linkColor,
            checkboxTextColor = checkboxTextColor,
        )
    }
}
