package io.github.dortalor.coui.kmp.basic

/**
 * [Banner] 轮播图样式。
 *
 * 通过 [BannerDefaults.type] 可根据窗口宽度自动选择合适的模式，
 * 也可显式传入以强制指定展示形式。
 */
enum class BannerType {
    /**
     * Pager 模式：经典横向分页轮播，仅展示单页内容。
     */
    Pager,

    /**
     * 列表模式：多页并行展示，已选中页居中突出，未选中页按相对滚动位置渐进切换。
     */
    List,
}
