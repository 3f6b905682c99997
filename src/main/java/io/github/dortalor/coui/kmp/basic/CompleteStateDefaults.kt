/*
 * Supplies default sizes and colors for the completion-state display. completeStateColors fills
 * any color not passed in, using either the fixed success and failure colors or the current
 * COUITheme labels, and returns them as one CompleteStateColors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object CompleteStateDefaults {
    val animationSize: Dp = 100.dp
    val textPaddingHorizontal: Dp = 8.dp
    val titleMarginTop: Dp = 8.dp
    val subtitleMarginTop: Dp = 8.dp

    val SuccessColor: Color = Color(0xFF33B054)
    val FailedColor: Color = Color(0xFFED4040)

    /**
     * The waiting color defaults to the success color, not to a value of its own. The result is
     * remembered with all five colors as keys, so recompositions reuse the same instance until any
     * color changes.
     */
    @Composable
    fun completeStateColors(
        successColor: Color = CompleteStateDefaults.SuccessColor,
        failedColor: Color = CompleteStateDefaults.FailedColor,
        waitingColor: Color = CompleteStateDefaults.SuccessColor,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        subtitleColor: Color = COUITheme.colorScheme.labelSecondary,
    ): CompleteStateColors = remember(
        successColor,
        failedColor,
        waitingColor,
        titleColor,
        subtitleColor,
    ) {
        CompleteStateColors(
            successColor = successColor,
            failedColor = failedColor,
            waitingColor = waitingColor,
            titleColor = titleColor,
            subtitleColor = subtitleColor,
        )
    }
}
