/*
 * Supplies the default sizes, spacings, text styles and colors for a top-tips banner. Sizes are
 * fixed values, while the text styles and colors are read from COUITheme, so they can only be used
 * during composition. topTipsColors gathers seven colors into one TopTipsColors, and any color the
 * caller leaves out comes from the current theme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object TopTipsDefaults {
    val cornerRadius: Dp = 28.dp
    val weight: Float = COUIRoundCorner.Large.weight
    /**
     * Single-line tips use the full corner radius and the capsule weight instead of the 28.dp
     * radius and the Large weight above.
     */
    val singleLineCornerRadius: Dp = COUIRoundCorner.full
    val singleLineWeight: Float = COUIRoundCorner.capsuleWeight

    val horizontalPadding: Dp = 16.dp
    val verticalPadding: Dp = 12.dp

    /**
     * The title variant uses a 12.dp larger icon and a 12.dp gap, where the plain variant uses an
     * 8.dp gap.
     */
    val iconSize: Dp = 24.dp
    val titleIconSize: Dp = 36.dp
    val iconSpacing: Dp = 8.dp
    val titleIconSpacing: Dp = 12.dp
    val textMinHeight: Dp = 20.dp
    val titleMinHeight: Dp = 22.dp
    val marqueeVelocity: Dp = 25.dp
    val titleMessageSpacing: Dp = 8.dp

    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.bodyS

    @Composable
    fun actionTextStyle(): TextStyle = ButtonDefaults.textStyleSmall()

    @Composable
    fun titleTextStyle(): TextStyle = COUITheme.textStyles.headlineXS

    /**
     * Every default comes from the theme's color scheme except closeIconColor, which is always
     * white.
     */
    @Composable
    fun topTipsColors(
        containerColor: Color = COUITheme.colorScheme.container4,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        contentColor: Color = COUITheme.colorScheme.labelSecondary,
        actionColor: Color = COUITheme.colorScheme.primary,
        actionContentColor: Color = COUITheme.colorScheme.onPrimary,
        closeButtonColor: Color = COUITheme.colorScheme.labelTertiary,
        closeIconColor: Color = Color.White
    ): TopTipsColors {
        // Keyed on all seven colors, so a recomposition with the same arguments reuses the
        // existing TopTipsColors instead of building a new one.
        return remember(
            containerColor,
            titleColor,
            contentColor,
            actionColor,
            actionContentColor,
            closeButtonColor,
            closeIconColor
        ) {
            TopTipsColors(
                containerColor = containerColor,
                titleColor = titleColor,
                contentColor = contentColor,
                actionColor = actionColor,
                actionContentColor = actionContentColor,
                closeButtonColor = closeButtonColor,
                closeIconColor = closeIconColor,
            )
        }
    }
}
