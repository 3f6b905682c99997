package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Width and colour share this span, so both finish changing at the same progress.
 */
private const val MARGIN_RAMP_SPAN: Float = 0.3f

private const val HEIGHT_RAMP_SPAN: Float = 0.7f

/**
 * The offset makes the height factor exactly 1 at progress 1 (1/0.7 − 0.4286 ≈ 1.0) and 0 at
 * progress 0.3. So the height shrinks only while the width and colour ramps are still idle.
 */
private const val HEIGHT_RAMP_OFFSET: Float = 0.42857146f

private const val CONTENT_FADE_START: Float = 1f - 0.25f

/**
 * 将滚动位移映射为折叠进度 (1 = 静息搜索框, 0 = 完全折叠胶囊).
 *
 * 位移不超过 [startOffset] 时为 1, 之后在 [range] 距离内线性降到 0.
 *
 * @param scrollOffset 当前滚动位移 (dp)
 * @param startOffset 开始折叠的起始位移, 默认 [SearchBarCollapseDefaults.scrollStartOffset]
 * @param range 完成折叠所需的位移距离, 默认 [SearchBarCollapseDefaults.scrollRange]
 */
public fun searchBarCollapsePercent(
    scrollOffset: Dp,
    startOffset: Dp = SearchBarCollapseDefaults.scrollStartOffset,
    range: Dp = SearchBarCollapseDefaults.scrollRange,
): Float = 1f - ((scrollOffset - startOffset) / range).coerceIn(0f, 1f)

/**
 * 给定折叠进度 [percent] (1 = 静息搜索框, 0 = 完全折叠胶囊), 计算胶囊的呈现几何.
 *
 * 分段变化:
 * - 宽度: 额外宽度为 horizontalPadding × [searchBarCollapseWidening], 进度低于 [MARGIN_RAMP_SPAN] 时逐步增大
 * - 高度: restingHeight × (percent / [HEIGHT_RAMP_SPAN] - [HEIGHT_RAMP_OFFSET]), 不低于 [minHeight]
 * - 颜色: 进度在 0..[MARGIN_RAMP_SPAN] 内从 [dividerColor] 插值到 [normalColor]
 * - 内容透明度: 进度高于 [CONTENT_FADE_START] 后从 0 线性升至 1
 * - 纵向偏移: barHeight / 2 × (1 - percent), 不小于 0
 *
 * @param percent 折叠进度, 会被夹持到 0..1
 * @param restingHeight 静息高度, 默认为 SearchBarDefaults.inputFieldMinHeight
 * @param barHeight 栏高度, 用于计算纵向偏移, 默认为 [SearchBarCollapseDefaults.barHeight]
 * @param horizontalPadding 搜索框两侧间隙, 默认为 SearchBarDefaults.horizontalPaddingCompact
 * @param normalColor 静息搜索框背景颜色 (进度 1)
 * @param dividerColor 完全折叠时的胶囊背景颜色 (进度 0)
 * @param minHeight 胶囊最小高度, 默认为 [SearchBarCollapseDefaults.collapsedMinHeight]
 */
public fun searchBarCollapseGeometry(
    percent: Float,
    restingHeight: Dp = SearchBarDefaults.inputFieldMinHeight,
    barHeight: Dp = SearchBarCollapseDefaults.barHeight,
    horizontalPadding: Dp = SearchBarDefaults.horizontalPaddingCompact,
    normalColor: Color,
    dividerColor: Color,
    minHeight: Dp = SearchBarCollapseDefaults.collapsedMinHeight,
): SearchBarCollapseGeometry {
    val p = percent.coerceIn(0f, 1f)

    // Example: p = 0.65 gives 0.9286 − 0.4286 = 0.5, which is half of restingHeight. At p ≤ 0.3
    // the factor is 0 or less, so minHeight holds.
    val capsuleHeight =
        maxOf(minHeight, restingHeight * (p / HEIGHT_RAMP_SPAN - HEIGHT_RAMP_OFFSET))
    // Example: p = 0.875 gives (0.875 − 0.75) / 0.25 = 0.5.
    val contentAlpha = ((p - CONTENT_FADE_START) / (1f - CONTENT_FADE_START)).coerceIn(0f, 1f)
    val extraHorizontalWidth = horizontalPadding * searchBarCollapseWidening(p)

    val colorPhase = (p / MARGIN_RAMP_SPAN).coerceIn(0f, 1f)
    val capsuleColor = lerp(dividerColor, normalColor, colorPhase)
    val translationY = maxOf(0.dp, barHeight / 2f * (1f - p))

    return SearchBarCollapseGeometry(
        capsuleHeight = capsuleHeight,
        contentAlpha = contentAlpha,
        extraHorizontalWidth = extraHorizontalWidth,
        capsuleColor = capsuleColor,
        translationY = translationY,
    )
}

/**
 * 胶囊向两侧伸展的量 (0..1).
 *
 * 进度 0 时为 1, 随进度线性减小, 进度达到 [MARGIN_RAMP_SPAN] 及以上时为 0.
 *
 * @param percent 折叠进度, 会被夹持到 0..1
 */
public fun searchBarCollapseWidening(percent: Float): Float {
    val p = percent.coerceIn(0f, 1f)
    // Example: p = 0.15 gives 1 − 0.5 = 0.5.
    return 1f - (p / MARGIN_RAMP_SPAN).coerceIn(0f, 1f)
}
