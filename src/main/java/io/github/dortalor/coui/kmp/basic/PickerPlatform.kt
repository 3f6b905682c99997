/*
 * Declares the expect hooks each platform supplies, plus common composable wrappers that cache
 * their output. Symbols and date formatters are remembered per current Compose locale, and
 * formatters are further wrapped in a bounded memoizing cache keyed by date. Helpers also report
 * whether a time pattern places AM/PM before the hour and give a fallback "today" label.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale

import java.util.LinkedHashMap

/**
 * NumberPicker 使用的参考密度。
 */
val NumberPickerReferenceDensity: Float = 3.5f

expect fun numberPickerVelocityScale(density: Float): Float

expect fun numberPickerFontTopBottom(textSizePx: Float): FloatArray

expect fun platformDatePattern(): String

expect fun platformToday(): DateValue

expect fun platformTimePattern(): String

expect fun platformPickerSymbols(): PickerSymbols

expect fun platformDateFormatter(format: PickerDateFormat): (DateValue) -> String

/**
 * 日期标签缓存的上限；超出时淘汰最早加入的条目。
 */
private val LabelCacheSize = 64

/**
 * 本地化符号随当前 locale 重新生成。
 */
@Composable
fun rememberPickerSymbols(): PickerSymbols {
    val locale = Locale.current
    return remember(locale) { platformPickerSymbols() }
}

@Composable
fun isChineseLocale(): Boolean = Locale.current.language == "zh"

@Composable
fun rememberDateFormatter(format: PickerDateFormat): (DateValue) -> String {
    val locale = Locale.current
    return remember(locale, format) { cachedLabel(platformDateFormatter(format)) }
}

/**
 * Each returned function owns its own map. `LinkedHashMap` iterates in insertion order and hits do
 * not reorder it, so eviction is first-in-first-out: the 65th distinct key removes the oldest. A
 * stored null value reads as a miss and is recomputed.
 */
fun <K, V> cachedLabel(compute: (K) -> V): (K) -> V {
    val cache = LinkedHashMap<K, V>()
    return { key ->
        cache[key] ?: run {
            if (cache.size >= LabelCacheSize) cache.remove(cache.keys.first())
            compute(key).also { cache[key] = it }
        }
    }
}

/**
 * 判断模式中 AM/PM 标记是否出现在小时字段之前；引号内的文字不参与判断。
 */
internal fun amPmBeforeHour(pattern: String): Boolean {
    var quoted = false
    // Scanning stops at the first unquoted marker. "a h:mm" gives true, "h:mm a" gives false, and
    // "'h'a h" skips the quoted h and returns true at a.
    for (char in pattern) {
        if (char == '\'') {
            // Two adjacent quotes toggle twice, leaving the state unchanged.
            quoted = !quoted
            continue
        }
        if (quoted) continue
        when (char) {
            'a', 'b', 'B' -> return true
            'H', 'h', 'K', 'k' -> return false
        }
    }
    // A pattern with neither marker counts as AM/PM not before the hour.
    return false
}

/**
 * Only the language code is compared; any other language gets the English label.
 */
fun fallbackTodayLabel(language: String): String =
    when (language) {
        "zh" -> "今天"
        "ko" -> "오늘"
        "ja" -> "今日"
        else -> "Today"
    }
