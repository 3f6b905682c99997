package io.github.dortalor.coui.kmp.basic

/**
 * 所有选择器共享的本地化标签，平台实现统一填充。
 */
class PickerSymbols(
    val shortMonths: List<String>,
    val shortWeekdays: List<String>,
    val shortestWeekdays: List<String>,
    val am: String,
    val pm: String,
    val today: String,
)
