package io.github.dortalor.coui.kmp.basic

/**
 * 折叠按钮的占位 key。
 */
internal object ChipGroupCollapseButtonKey
