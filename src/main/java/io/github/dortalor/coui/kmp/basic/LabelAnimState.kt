package io.github.dortalor.coui.kmp.basic

/**
 * 标签动画状态
 */
internal enum class LabelAnimState { Hidden, Placeholder, Normal, Floating }
