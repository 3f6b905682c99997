/*
 * Tracks how far a collapsing top bar is pushed up and how far page content has scrolled, using
 * Compose float states so that readers recompose when values change. heightOffset is clamped into
 * [heightOffsetLimit, 0]. When followOffset is not NaN, it replaces heightOffset for display. Both
 * fractions divide by the limit and return 0 when the limit is 0. Saver stores three values so the
 * state survives recreation; followOffset is not saved and restarts as NaN.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * COUI KMP 顶部栏状态。
 */
class TopAppBarState(
    initialHeightOffsetLimit: Float,
    initialHeightOffset: Float,
    initialContentOffset: Float
) {
    companion object {
        /**
         * Restore reads by position, so the save order must stay limit, height offset, content
         * offset.
         */
        val Saver: Saver<TopAppBarState, *> = listSaver(
            save = {
                listOf(
                    it.heightOffsetLimit,
                    it.heightOffset,
                    it.contentOffset
                )
            },
            restore = {
                TopAppBarState(
                    initialHeightOffsetLimit = it[0],
                    initialHeightOffset = it[1],
                    initialContentOffset = it[2]
                )
            }
        )
    }

    /**
     * 面板可收起的最大高度偏移量，必须为负值。
     */
    var heightOffsetLimit: Float = initialHeightOffsetLimit

    /**
     * NaN means no follow offset is set.
     */
    private val followOffsetState = mutableFloatStateOf(Float.NaN)
    private val contentOffsetState = mutableFloatStateOf(initialContentOffset)
    private val heightOffsetState = mutableFloatStateOf(initialHeightOffset)

    /**
     * 当前顶部面板高度偏移量，范围为 [heightOffsetLimit] 到 0。
     */
    var heightOffset: Float
        get() = heightOffsetState.floatValue
        set(newOffset) {
            // The clamp uses the limit in effect when the value is written; the constructor's
            // initial value skips this clamp.
            heightOffsetState.floatValue =
                newOffset.coerceIn(minimumValue = heightOffsetLimit, maximumValue = 0f)
        }

    /**
     * 渲染所使用的偏移量。[followOffset] 为 NaN 时使用 [heightOffset]，
     * 否则使用限制在 [heightOffsetLimit] 到 0 之间的 [followOffset]。
     */
    val displayedHeightOffset: Float
        get() = followOffset.let { offset ->
            if (offset.isNaN()) heightOffset else offset.coerceIn(heightOffsetLimit, 0f)
        }

    internal var followOffset: Float
        get() = followOffsetState.floatValue
        set(value) {
            followOffsetState.floatValue = value
        }

    /**
     * 当前页面内容区域的垂直偏移量。
     */
    var contentOffset: Float
        get() = contentOffsetState.floatValue
        set(value) {
            contentOffsetState.floatValue = value
        }

    /**
     * 顶部面板的折叠比例。
     */
    val collapsedFraction: Float
        get() = if (heightOffsetLimit != 0f) {
            // Both values are zero or negative, so for example -60 / -120 gives 0.5.
            heightOffset / heightOffsetLimit
        } else {
            0f
        }

    /**
     * 表示内容滚动量与顶栏最大折叠量之间的重叠比例，大致范围为 0 到 1。
     */
    val overlappedFraction: Float
        get() = if (heightOffsetLimit != 0f) {
            // Example with limit -100: contentOffset -40 gives 1 - (-60 / -100) = 0.4,
            // contentOffset 0 gives 0, and contentOffset -200 clamps to 0 and gives 1.
            1 - (heightOffsetLimit - contentOffset).coerceIn(
                minimumValue = heightOffsetLimit,
                maximumValue = 0f
            ) / heightOffsetLimit
        } else {
            0f
        }
}
