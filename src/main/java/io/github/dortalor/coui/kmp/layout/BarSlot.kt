package io.github.dortalor.coui.kmp.layout

/**
 * 强度横条的三态。
 */
internal enum class BarSlot { Neutral, Positive, Negative }
