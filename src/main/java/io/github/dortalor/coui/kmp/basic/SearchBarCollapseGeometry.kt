package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * [searchBarCollapseGeometry] 在某个折叠进度 (见 [searchBarCollapsePercent], 1 = 静息搜索框,
 * 0 = 完全折叠胶囊) 下的计算结果.
 *
 * @property capsuleHeight 胶囊高度 (dp), 不低于 minHeight
 * @property contentAlpha 内容不透明度, 进度高于 0.75 后从 0 线性升至 1
 * @property extraHorizontalWidth 两侧额外宽度 (dp) = horizontalPadding × [searchBarCollapseWidening]
 * @property capsuleColor 胶囊背景色, 在 dividerColor (进度 0) 与 normalColor (进度 1) 之间插值
 * @property translationY 胶囊纵向偏移 (dp) = barHeight / 2 × (1 - 进度), 不小于 0
 */
public data class SearchBarCollapseGeometry(
    public val capsuleHeight: Dp,
    public val contentAlpha: Float,
    public val extraHorizontalWidth: Dp,
    public val capsuleColor: Color,
    public val translationY: Dp,
)
