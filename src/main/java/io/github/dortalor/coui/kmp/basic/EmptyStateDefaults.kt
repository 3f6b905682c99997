/*
 * Holds fixed dimensions for an empty-state layout, the thresholds that turn Auto into a concrete
 * size, and a composable that builds a remembered color set. resolveSizeType only changes Auto and
 * returns any other type unchanged. emptyStateColors reads COUITheme in its defaults, so it must
 * be called during composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object EmptyStateDefaults {

    // -- 尺寸常量 (Dp) --
    val illustrationWidth: Dp = 120.dp
    val illustrationHeight: Dp = 100.dp
    val textWidth: Dp = 280.dp
    val textMaxHeight: Dp = 92.dp
    val subtitleMarginTop: Dp = 2.dp
    val actionMarginTop: Dp = 8.dp
    val actionPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

    // -- Auto 模式尺寸阈值 --
    val HeightThresholdSmall: Dp = 200.dp
    val WidthThresholdMedium: Dp = 320.dp
    val HeightThresholdMedium: Dp = 480.dp

    fun resolveSizeType(sizeType: EmptyStateSizeType, width: Dp, height: Dp): EmptyStateSizeType {
        return when (sizeType) {
            EmptyStateSizeType.Auto -> {
                when {
                    // Height is checked first, so a short area is Small whatever its width:
                    // 400x150 gives Small, 400x500 gives Large, and 300x500 gives Medium because
                    // its width is under 320.
                    height < HeightThresholdSmall -> EmptyStateSizeType.Small
                    width >= WidthThresholdMedium && height >= HeightThresholdMedium -> EmptyStateSizeType.Large
                    else -> EmptyStateSizeType.Medium
                }
            }
            else -> sizeType
        }
    }

    @Composable
    fun emptyStateColors(
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        subtitleColor: Color = COUITheme.colorScheme.labelSecondary,
        actionColor: Color = COUITheme.colorScheme.primary
    ): EmptyStateColors {
        // Keyed on all three colors, so the same instance is returned until any of them changes.
        return remember(titleColor, subtitleColor, actionColor) {
            EmptyStateColors(
                titleColor = titleColor,
                subtitleColor = subtitleColor,
                actionColor = actionColor
            )
        }
    }
}
