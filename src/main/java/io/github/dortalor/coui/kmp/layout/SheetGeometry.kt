/*
 * Turns window height, top inset, bottom margin and a measured panel height into sheet distances,
 * which offsetFor returns for each PanelState. Offsets grow as the panel moves toward hiding, and
 * 0 is the fully shown position. offsetFor never returns a negative value.
 */
package io.github.dortalor.coui.kmp.layout

/**
 * 底部面板的几何（纯函数）。把"测量 → 位置/范围"的算式集中在这里：面板高、收起行程、顶部空白、
 * 上拉范围以及各档位对应的 offset。
 *
 * 记号：`windowHeight` 是窗口高；`topInset` 是顶部内边距；`container = windowHeight - topInset`（面板可占的高度，
 * 不小于 0）。
 */
internal class SheetGeometry(
    val centered: Boolean,
    val handlePanel: Boolean,
    val landscape: Boolean,
    val windowHeightPx: Float,
    val topInsetPx: Float,
    val bottomMarginPx: Float,
    val peekPx: Float,
    /** 向上最多可被拉到的量。 */
    val pullUpMaxPx: Float,
) {
    /**
     * A window of 2000 with an inset of 100 gives 1900. An inset larger than the window height
     * gives 0, not a negative size.
     */
    val containerPx: Float get() = (windowHeightPx - topInsetPx).coerceAtLeast(0f)

    /** 面板停靠时灰色蒙层的 dim alpha（满值）。 */
    val maskVisibleAlpha: Float get() = 1f

    /** 可视面板最大高（= [containerPx]）。 */
    val maxHeightPx: Float get() = containerPx

    /** 面板高：[handlePanel] 时填满容器；否则为内容实测高。 */
    fun panelHeightPx(measuredPx: Int): Float = if (handlePanel) maxHeightPx else measuredPx.toFloat()

    /**
     * 面板完全收起的总行程：无高度时为窗口高；非居中时为面板高；居中时为
     * `windowHeight - topInset - topSpace`。
     */
    fun travelPx(heightPx: Float): Float =
        if (heightPx <= 0f) windowHeightPx
        else if (centered) windowHeightPx - topInsetPx - topSpacePx(heightPx)
        else heightPx

    /**
     * 面板上方的空白（不小于 0）：居中面板（[centered]）取 `(container - bottomMarginPx - heightPx) / 2`；
     * 否则取 `container - heightPx`。
     */
    fun topSpacePx(heightPx: Float): Float =
        if (centered) ((windowHeightPx - topInsetPx - bottomMarginPx - heightPx) / 2f).coerceAtLeast(0f)
        else (windowHeightPx - topInsetPx - heightPx).coerceAtLeast(0f)

    /** 可被上拉到的最大量：取 `pullUpMaxPx` 与 `topSpacePx` 的较小者；无高度时为 0。 */
    fun maxPullUpPx(heightPx: Float): Float =
        if (heightPx <= 0f) 0f else minOf(pullUpMaxPx, topSpacePx(heightPx))

    /** 半展开：露出窗口高 × [HalfExpandedRatio]。 */
    fun halfOffset(heightPx: Float): Float = (heightPx - windowHeightPx * HalfExpandedRatio).coerceAtLeast(0f)

    /** 收拢态：从完全收起位置上移 [peekPx] 仍露出。 */
    fun collapsedOffset(heightPx: Float): Float = (travelPx(heightPx) - peekPx).coerceAtLeast(0f)

    fun offsetFor(state: Int, heightPx: Float): Float = when (state) {
        // A panel shorter than windowHeightPx × HalfExpandedRatio clamps to 0, so it is shown in
        // full.
        PanelState.halfExpanded -> halfOffset(heightPx)
        // Non-centered, with height 800 and peek 120: the travel is 800 and the offset is 680.
        // Centered, with window 2000, inset 100 and margin 100: topSpace is 500, the travel is
        // 1400 and the offset is 1280.
        PanelState.collapsed -> collapsedOffset(heightPx)
        else -> 0f
    }
}
