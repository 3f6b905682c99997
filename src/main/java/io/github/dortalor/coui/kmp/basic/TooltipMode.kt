package io.github.dortalor.coui.kmp.basic

/**
 * The tooltip variant: [Tooltips] or [Info].
 */
enum class TooltipMode { Tooltips, Info }
