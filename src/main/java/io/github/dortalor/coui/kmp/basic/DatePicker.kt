/*
 * Renders a controlled year, month and day wheel picker. The incoming value is normalized and
 * clamped into the inclusive minDate..maxDate range by comparing day numbers from civilToEpochDay.
 * From whether the selected year or month sits on a bound, it then derives each column's range and
 * wrap flag. Each wheel callback reads the latest date through rememberUpdatedState and caps the
 * day to the target month's length. It then goes through emit, which clamps again unless the year
 * is the ignored sentinel. Private helpers convert dates to and from day numbers and compute month
 * lengths, treating the sentinel year as leap.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * ColorOS 风格的日期选择器，由年 / 月 / 日三列独立滚轮组成。
 * 内部复用 [NumberPicker] 同款滚轮。
 *
 * 受控模型：[value] 是可唯一指定某天的 [DateValue]，[onValueChange] 回传选中的完整日期。
 * 天数随年月自动收缩（选 2 月 31 日会自动回落到该月最后一天）。
 *
 * @param value 当前日期。
 * @param onValueChange 日期变化回调。
 * @param modifier 修饰符。
 * @param enabled 是否启用。
 * @param yearIgnorable 为 `true` 时年份可落在哨兵 [DatePickerDefaults.ignoredYear] 上，
 * 即跳过年份、只选月日。
 * @param minDate 可选最早日期（含），越过会被夹回边界。默认 [DatePickerDefaults.minDate]。
 * @param maxDate 可选最晚日期（含），越过会被夹回边界。默认 [DatePickerDefaults.maxDate]。
 * @param yearLabel 年格式化。
 * @param monthLabel 月格式化。
 * @param dayLabel 日格式化。
 * @param fieldOrder 各列的前后顺序，默认按当前语言环境推断。
 * @param yearColumnWidth 年列宽度。
 * @param monthColumnWidth 月列宽度。
 * @param dayColumnWidth 日列宽度。
 * @param colors 滚轮颜色（默认跟 [NumberPicker] 系列一致）。
 * @param dividerColor 分割线颜色。
 * @param textStyle 滚轮文字样式。
 * @param itemHeight 滚轮每项高度。
 * @param insideMargin 内边距。
 */
@Composable
fun DatePicker(
    value: DateValue,
    onValueChange: (DateValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    yearIgnorable: Boolean = false,
    minDate: DateValue = DatePickerDefaults.minDate,
    maxDate: DateValue = DatePickerDefaults.maxDate,
    yearLabel: (Int) -> String = DatePickerDefaults.yearLabel(),
    monthLabel: (Int) -> String = DatePickerDefaults.monthLabel(),
    dayLabel: (Int) -> String = DatePickerDefaults.dayLabel(),
    fieldOrder: DateFieldOrder = DatePickerDefaults.localeFieldOrder(),
    yearColumnWidth: Dp = DatePickerDefaults.yearColumnWidth,
    monthColumnWidth: Dp = DatePickerDefaults.monthColumnWidth,
    dayColumnWidth: Dp = DatePickerDefaults.dayColumnWidth,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    dividerColor: Color = COUITheme.colorScheme.divider,
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    itemHeight: Dp = NumberPickerDefaults.itemHeight,
    insideMargin: PaddingValues = DatePickerDefaults.insideMargin,
) {
    // 区间边界（用纪元天数比较先后）。minDate/maxDate 先经 normalized() 收敛成合法日期；
    // 未指定时跟随 DatePickerDefaults.min/maxDate；
    // 倒置（min 晚于 max）视为调用方编程错误，抛 IllegalArgumentException。
    val minEpoch = epochDayOf(normalized(minDate))
    val maxEpoch = epochDayOf(normalized(maxDate))
    // An inverted range throws from inside composition, so the caller must keep minDate at or
    // before maxDate.
    require(minEpoch <= maxEpoch) { "minDate must not be after maxDate" }
    // Round-tripping through the day number yields bound dates that are already normalized, so
    // their year, month and day can be compared directly below.
    val minBound = dateOfEpochDay(minEpoch)
    val maxBound = dateOfEpochDay(maxEpoch)
    // 年份跳过时取哨兵年，使月日下钻复用普通日历算法；否则把年规范化（含越过边界的输入）。
    val resolved = if (yearIgnorable && value.year == DatePickerDefaults.ignoredYear) {
        // The sentinel path only normalizes month and day and skips range clamping entirely.
        normalized(DateValue(DatePickerDefaults.ignoredYear, value.month, value.day))
    } else {
        // 先把年夹到边界年 ±1，再按纪元天夹进区间。
        val yearClamped = value.copy(year = value.year.coerceIn(minBound.year - 1, maxBound.year + 1))
        dateOfEpochDay(epochDayOf(normalized(yearClamped)).coerceIn(minEpoch, maxEpoch))
    }
    val date = resolved

    val yearCount = dayCountYear(date.year)
    val daysInCurMonth = daysInMonth(yearCount, date.month)

    val isMinYear = date.year == minBound.year
    val isMaxYear = date.year == maxBound.year
    // 月 / 日的数字范围：非边界年月取全量，恰为 min / max 的年 / 月收窄到边界数字。
    val monthRange = (if (isMinYear) minBound.month else 1)..(if (isMaxYear) maxBound.month else 12)
    val isMinYearMonth = isMinYear && date.month == minBound.month
    val isMaxYearMonth = isMaxYear && date.month == maxBound.month
    // Continuing the example, March 2000 gives days 15..31, while any other month gives 1 up to
    // that month's length.
    val dayRange = (if (isMinYearMonth) minBound.day else 1)..(if (isMaxYearMonth) maxBound.day else daysInCurMonth)

    // 区间内月份恰好为 1..12、且天覆盖当月全部合法天（区间端点不收窄）时才允许循环；否则碰边即停。
    val monthLoops = monthRange.first == 1 && monthRange.last == 12
    val dayLoops = dayRange.first == 1 && dayRange.last == daysInCurMonth

    // The callbacks below are remembered once without keys, so they read the date, callback and
    // bounds through these states to see the values from the latest composition.
    val currentDate by rememberUpdatedState(date)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentMinEpoch by rememberUpdatedState(minEpoch)
    val currentMaxEpoch by rememberUpdatedState(maxEpoch)

    // Every wheel change funnels through here, so the final value handed out is always clamped to
    // the current range unless its year is the sentinel.
    val emit: (DateValue) -> Unit = remember {
        { newValue ->
            // 年份跳过的哨兵值不是真实纪元天，跳过区间夹紧，原样向外通知。
            currentOnValueChange(
                if (newValue.year == DatePickerDefaults.ignoredYear) {
                    newValue
                } else {
                    // For example, moving the year from 2001-01-10 down to 2000 with minDate
                    // 2000-03-15 gives 2000-01-10, which is clamped up to 2000-03-15.
                    dateOfEpochDay(epochDayOf(newValue).coerceIn(currentMinEpoch, currentMaxEpoch))
                }
            )
        }
    }

    val onYearChange: (Int) -> Unit = remember {
        { newYear ->
            val cur = currentDate
            // Feb 29 → non-leap 会自动回落到 2/28。
            val newDaysInMonth = daysInMonth(dayCountYear(newYear), cur.month)
            // For example, moving 2024-02-29 to 2023 caps the day to 28, because February 2023 has
            // 28 days.
            val newDay = cur.day.coerceAtMost(newDaysInMonth)
            emit(DateValue(newYear, cur.month, newDay))
        }
    }

    val onMonthChange: (Int) -> Unit = remember {
        { newMonth ->
            val cur = currentDate
            val daysInMonth = daysInMonth(dayCountYear(cur.year), newMonth)
            // The day is capped to the new month's length before emitting; e.g. 2023-01-31 to
            // February becomes 2023-02-28.
            val newDay = cur.day.coerceAtMost(daysInMonth)
            emit(DateValue(cur.year, newMonth, newDay))
        }
    }

    val onDayChange: (Int) -> Unit = remember {
        { newDay ->
            val cur = currentDate
            // No cap is needed here because the day wheel's range already stops at the month's
            // length or at the bound day.
            emit(cur.copy(day = newDay))
        }
    }

    // 按 [fieldOrder] 排列年 / 月 / 日三列，外侧加分割线。
    NumberPickerRow(
        modifier
            .widthIn(max = NumberPickerDefaults.pickersMaxWidth)
            .fillMaxWidth()
            .numberPickerDividers(dividerColor)
            .padding(insideMargin),
    ) {
        // The columns follow fieldOrder, and the column index and count decide each one's content
        // alignment.
        fieldOrder.fields.forEachIndexed { index, field ->
            // 首 / 尾列按所在位置定对齐。
            val alignment = numberPickerColumnAlignment(index, fieldOrder.fields.size)
            // Keying by field keeps each wheel's remembered state attached to its own field when
            // fieldOrder reorders the columns.
            key(field) {
                when (field) {
                    // The year wheel spans the bound years and always wraps, and when
                    // yearIgnorable is set it can also select the sentinel.
                    DateField.Year -> NumberPickerWheel(
                        value = date.year,
                        onValueChange = onYearChange,
                        modifier = Modifier.width(yearColumnWidth),
                        enabled = enabled,
                        range = minBound.year..maxBound.year,
                        label = yearLabel,
                        wrapAround = true,
                        ignorable = yearIgnorable,
                        contentWidth = yearColumnWidth,
                        contentAlignment = alignment,
                        itemHeight = itemHeight,
                        colors = colors,
                        textStyle = textStyle,
                        longPressStepInterval = DatePickerDefaults.yearStepInterval,
                    )
                    DateField.Month -> NumberPickerWheel(
                        value = date.month,
                        onValueChange = onMonthChange,
                        modifier = Modifier.width(monthColumnWidth),
                        enabled = enabled,
                        range = monthRange,
                        label = monthLabel,
                        wrapAround = monthLoops,
                        contentWidth = monthColumnWidth,
                        contentAlignment = alignment,
                        itemHeight = itemHeight,
                        colors = colors,
                        textStyle = textStyle,
                        longPressStepInterval = DatePickerDefaults.monthStepInterval,
                    )
                    DateField.Day -> NumberPickerWheel(
                        value = date.day,
                        onValueChange = onDayChange,
                        modifier = Modifier.width(dayColumnWidth),
                        enabled = enabled,
                        range = dayRange,
                        label = dayLabel,
                        wrapAround = dayLoops,
                        contentWidth = dayColumnWidth,
                        contentAlignment = alignment,
                        itemHeight = itemHeight,
                        colors = colors,
                        textStyle = textStyle,
                        longPressStepInterval = DatePickerDefaults.dayStepInterval,
                    )
                }
            }
        }
    }
}

/**
 * Maps a date to the day number used for every range comparison in this file.
 */
private fun epochDayOf(value: DateValue): Long = civilToEpochDay(value.year, value.month, value.day)

/**
 * Turns a clamped day number back into a date.
 */
private fun dateOfEpochDay(epochDay: Long): DateValue = epochDayToCivil(epochDay)

/**
 * Uses the Gregorian leap-year rule: 2024 and 2000 are leap years, but 1900 is not.
 */
private fun isLeapYear(year: Int): Boolean =
    (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)

/**
 * Only month and day are repaired, and the year passes through unchanged; e.g. 2023-13-40 becomes
 * 2023-12-31.
 */
private fun normalized(value: DateValue): DateValue {
    // The month is clamped first so that the day limit below is computed from a valid month.
    val month = value.month.coerceIn(1, 12)
    return DateValue(
        value.year,
        month,
        // 年份跳过哨兵年合法，天数用普通日历算法（哨兵年按闰年处理）。
        value.day.coerceIn(1, daysInMonth(dayCountYear(value.year), month)),
    )
}

/** 哨兵年取闰年 2020 给 [daysInMonth] 当输入，使 2 月可选到 29 日。 */
private fun dayCountYear(year: Int): Int =
    if (year == DatePickerDefaults.ignoredYear) 2020 else year

/**
 * Uses dayCountYear inputs, so for the sentinel year February yields 29.
 */
fun daysInMonth(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    2 -> if (isLeapYear(year)) 29 else 28
    else -> 31
}
