package io.github.dortalor.coui.kmp.basic

/**
 * 分组在工具栏中的放置方式。
 */
enum class FloatingToolbarGroupArrangement {

    /**
     * 分组分散排列。
     */
    Spread,

    /**
     * 分组紧凑排列。
     */
    Packed
}
