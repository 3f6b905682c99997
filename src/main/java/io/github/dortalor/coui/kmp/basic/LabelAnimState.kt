package io.github.dortalor.coui.kmp.basic

/**
 * 标签动画状态
 */
private enum class LabelAnimState { Hidden, Placeholder, Normal, Floating }
