package io.github.dortalor.coui.kmp.preference

/**
 * 标记位置
 * @param Start 标记位于内容开始
 * @param End 标记位于内容结束
 */
enum class MarkLocation { Start, End }
