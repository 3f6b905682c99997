/*
 * Calendar picker helpers that give a row's pixel height from dp defaults, a single running month
 * number, and a cap on text scaling under large system font scales.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun Density.rowHeightPx(sixRows: Boolean): Float {
    val dayHeight = CalendarPickerDefaults.DayHeight
    val extra = if (sixRows) 0.dp else CalendarPickerDefaults.FiveRowExtraHeight
    return (dayHeight + extra).toPx()
}

internal fun monthIndex(year: Int, month: Int): Int {
    // Month is 1-based, so consecutive months differ by one across years: year 1 month 12 gives
    // 23, and year 2 month 1 gives 24.
    return year * 12 + month - 1
}

/**
 * 当系统字号倍率大于 1 时，将日历文字的实际放大倍率限制在 1.15 以内；倍率不大于 1 时原样返回。
 * 仅对 sp 单位的字号/行高做缩放，非 sp（如 em / unspecified）保持原值。
 */
fun TextStyle.calendarFontScaleCapped(fontScale: Float): TextStyle {
    if (fontScale <= 1.0f) return this
    // With fontScale 2.0 the factor is 0.575, so sp sizes shrink and, once the system scale
    // applies, render at 1.15 times their base size.
    val factor = 1.15f / fontScale
    return copy(
        fontSize = if (fontSize.isSp) {
            (fontSize.value * factor).sp
        } else {
            fontSize
        },
        lineHeight = if (lineHeight.isSp) {
            (lineHeight.value * factor).sp
        } else {
            lineHeight
        }
    )
}
