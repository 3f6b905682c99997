package io.github.dortalor.coui.kmp.basic

/**
 * 展开按钮的占位 key。
 */
internal object ChipGroupExpandButtonKey
