/*
 * Supplies the dimensions, text style and colors a Snackbar uses when callers pass no overrides.
 * The maximum width is derived from the window's container size through the COUI layout grid and
 * cached per size and density. Colors default to theme tokens and are remembered, so the same
 * SnackbarColors instance is reused until a color changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

/**
 * 由 [Snackbar] 组件使用的一组默认值。
 *
 * @property insideMargin 独立 Snackbar 的默认内部边距（PaddingValues）。
 * @property cornerRadius 独立 Snackbar 的容器圆角。
 * @property singleLineCornerRadius 单行空间 Snackbar 的容器圆角。
 * @property iconSize Snackbar 中图标的默认尺寸。
 */
public object SnackbarDefaults {
    public val insideMargin: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
    public val cornerRadius: Dp = 16.dp
    /**
     * Dp.Unspecified gives no concrete radius, so any reader of this value gets an unspecified Dp
     * rather than a number.
     */
    public val singleLineCornerRadius: Dp = Dp.Unspecified
    public val iconSize: Dp = 30.dp

    /**
     * 返回根据 COUI 网格规范（6 列宽布局）计算出的 [Snackbar] 最大宽度。
     */
    @Composable
    public fun maxWidth(): Dp {
        // Reading both composition locals and keying remember on them means the grid math reruns
        // only when the container size or the density changes.
        val containerSize = LocalWindowInfo.current.containerSize
        val density = LocalDensity.current
        return remember(containerSize, density) {
            // A zero width or height yields Dp.Unspecified instead of handing empty dimensions to
            // the grid.
            if (containerSize.width > 0 && containerSize.height > 0) {
                // Pixels are converted to dp before the grid call. For example, a 1080 px wide
                // window at density 3 becomes 360.dp before gridWidth spans 6 columns.
                COUILayoutGrid.gridWidth(
                    6,
                    with(density) { containerSize.width.toDp() },
                    with(density) { containerSize.height.toDp() }
                )
            } else {
                Dp.Unspecified
            }
        }
    }

    /**
     * 返回 Snackbar 消息文本的默认 [TextStyle]。
     */
    @Composable
    @ReadOnlyComposable
    public fun textStyle(): TextStyle = COUITheme.textStyles.bodyM.copy(fontWeight = FontWeight.Medium)

    /**
     * 创建带有指定覆盖参数的 [SnackbarColors] 实例。
     *
     * @param containerColor [Snackbar] 容器的背景色。
     * @param contentColor [Snackbar] 内容（消息文本）的内容色。
     * @param actionContentColor 自定义主操作按钮文本的颜色。
     * @param dismissActionContentColor 自定义关闭操作按钮内容的颜色。
     * @return [SnackbarColors] 的实例。
     */
    @Composable
    public fun snackbarColors(
        containerColor: Color = COUITheme.colorScheme.backgroundTop,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        actionContentColor: Color = COUITheme.colorScheme.primaryTextOnPopup,
        dismissActionContentColor: Color = COUITheme.colorScheme.labelTertiary,
    ): SnackbarColors =
        remember(
            containerColor,
            contentColor,
            actionContentColor,
            dismissActionContentColor
        ) {
            // Keyed on all four colors, so recomposing with equal colors returns the cached
            // instance instead of a new one.
            SnackbarColors(
                containerColor = containerColor,
                contentColor = contentColor,
                actionContentColor = actionContentColor,
                dismissActionContentColor = dismissActionContentColor,
            )
        }
}
