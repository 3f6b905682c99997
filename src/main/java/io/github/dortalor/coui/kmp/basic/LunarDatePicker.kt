/*
 * Renders a lunar date picker that takes and reports Gregorian dates while its year, month and day
 * wheels show lunar values. The incoming value is clamped to the caller's bounds and to the
 * calendar's supported span, turned into an epoch day, and then into a lunar date that sets each
 * wheel's value and range. The wheel callbacks are remembered once and read the latest lunar date,
 * bounds and listener through rememberUpdatedState. Each callback builds a lunar date, converts it
 * to solar, and hands it to emit, which clamps it again before reporting. Two private helpers
 * convert month-column indices to and from a (month, isLeap) pair.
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
 * 农历日期选择器。
 *
 * 以公历日期存取；年份 / 月份 / 日列显示农历。年 / 月 / 日分列独立滚动，
 * [value] 始终是合法日期，故无法选出不存在的农历日。
 *
 * 农历月数不固定（闰月），因此月、日列的长度由当年、当月决定，并裁剪到
 * [minDate]..[maxDate]（同时受 [LunarCalendar] 支持范围限制）。
 */
@Composable
fun LunarDatePicker(
    value: DateValue,
    onValueChange: (DateValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minDate: DateValue = LunarDatePickerDefaults.minDate,
    maxDate: DateValue = LunarDatePickerDefaults.maxDate,
    yearLabel: (Int) -> String = LunarDatePickerDefaults.yearLabel,
    monthLabel: (Int, Boolean) -> String = LunarDatePickerDefaults.monthLabel,
    dayLabel: (Int) -> String = LunarDatePickerDefaults.dayLabel,
    fieldOrder: DateFieldOrder = DatePickerDefaults.localeFieldOrder(),
    columnWidth: Dp = LunarDatePickerDefaults.columnWidth,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    dividerColor: Color = COUITheme.colorScheme.divider,
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    itemHeight: Dp = NumberPickerDefaults.itemHeight,
    insideMargin: PaddingValues = LunarDatePickerDefaults.insideMargin,
) {
    // The calendar's coverage is expressed as epoch days, and the caller's bounds are coerced into
    // it, so a bound outside coverage never reaches LunarCalendar.
    val supportedMin = civilToEpochDay(LunarCalendar.minSolarDate.year, LunarCalendar.minSolarDate.month, LunarCalendar.minSolarDate.day)
    val supportedMax = civilToEpochDay(LunarCalendar.maxSolarDate.year, LunarCalendar.maxSolarDate.month, LunarCalendar.maxSolarDate.day)
    val rawMinEpoch = civilToEpochDay(minDate.year, minDate.month, minDate.day)
    val rawMaxEpoch = civilToEpochDay(maxDate.year, maxDate.month, maxDate.day)
    val minEpoch = rawMinEpoch.coerceIn(supportedMin, supportedMax)
    val maxEpoch = rawMaxEpoch.coerceIn(supportedMin, supportedMax)
    // This throws IllegalArgumentException during composition when the coerced bounds are
    // inverted; two bounds that both lie past supportedMax collapse to equal values and pass.
    require(minEpoch <= maxEpoch) { "minDate must not be after maxDate" }

    // value 可能越过日历库支持范围：先钳月、日，再钳到 minEpoch..maxEpoch（已在支持区间内），
    // 保证 LunarCalendar 换算总在覆盖内。
    val safeMonth = value.month.coerceIn(1, 12)
    // Clamping the day to the month length keeps the civil date valid before conversion, so
    // February 30 in a common year becomes February 28.
    val safeDay = value.day.coerceIn(1, daysInMonth(value.year, safeMonth))
    val epoch = civilToEpochDay(value.year, safeMonth, safeDay).coerceIn(minEpoch, maxEpoch)

    // Each conversion is cached and redone only when its key changes: lunar follows solar, and
    // solar follows epoch.
    val solar = remember(epoch) { epochDayToCivil(epoch) }
    val lunar = remember(solar) { LunarCalendar.fromSolar(solar) }
    val minLunar = remember(minEpoch) { LunarCalendar.fromSolar(epochDayToCivil(minEpoch)) }
    val maxLunar = remember(maxEpoch) { LunarCalendar.fromSolar(epochDayToCivil(maxEpoch)) }

    // 当前选中项是否处于可见区间的相应端点（用于裁剪首尾月/日并关闭循环）。
    val atMin = epoch == minEpoch
    // Both flags are true when minEpoch equals maxEpoch; atMin is tested first below, so the
    // ranges then run from the selection to the end of the month or year.
    val atMax = epoch == maxEpoch

    val leapMonth = LunarCalendar.leapMonth(lunar.year)
    // A year with a leap month lists 13 month items, with the leap month as its own entry.
    val monthCount = if (leapMonth != 0) 13 else 12

    // With leapMonth 4, month 4 (not leap) maps to index 3, the leap 4th month maps to index 4,
    // and month 5 maps to index 5.
    val monthIndex = lunarMonthIndex(lunar.month, lunar.isLeapMonth, leapMonth)
    val monthDays = LunarCalendar.daysInMonth(lunar.year, lunar.month, lunar.isLeapMonth)

    // 处于端点时，月、日列只保留端点一侧可达的项，且关闭循环。
    val monthRange = when {
        // At the minimum with monthIndex 5 in a 13-month year, the column offers indices 5..12
        // only.
        atMin -> monthIndex until monthCount
        atMax -> 0..monthIndex
        else -> 0 until monthCount
    }
    val dayRange = when {
        atMin -> lunar.day..monthDays
        atMax -> 1..lunar.day
        else -> 1..monthDays
    }

    // 回调只记忆一次，通过 rememberUpdatedState 读取最新值。
    val currentLunar by rememberUpdatedState(lunar)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentMinEpoch by rememberUpdatedState(minEpoch)
    val currentMaxEpoch by rememberUpdatedState(maxEpoch)
    // Created once and read through state, so it always uses the newest bounds and listener; a
    // null target reports nothing, and any other target is converted to an epoch day, clamped, and
    // converted back.
    val emit = remember {
        { target: DateValue? ->
            target?.let {
                val clamped = civilToEpochDay(it.year, it.month, it.day)
                    .coerceIn(currentMinEpoch, currentMaxEpoch)
                currentOnValueChange(epochDayToCivil(clamped))
            }
            Unit
        }
    }
    // Year changes are delegated to LunarCalendar.changeYear on the latest lunar date, and its
    // result still passes through the clamping in emit.
    val onYearChange: (Int) -> Unit = remember { { emit(LunarCalendar.changeYear(currentLunar, it)) } }
    val onMonthChange: (Int) -> Unit = remember {
        { index ->
            val lunar = currentLunar
            val leap = LunarCalendar.leapMonth(lunar.year)
            val oneBased = index + 1
            // With leap 4, index 3 gives (4, false), index 4 gives oneBased 5 == leap + 1 and so
            // (4, true), and index 5 gives (5, false), which undoes the offset the leap entry
            // adds.
            val m = when {
                leap == 0 -> oneBased to false
                oneBased == leap + 1 -> leap to true
                oneBased > leap + 1 -> index to false
                else -> oneBased to false
            }
            // The current day is kept but capped at the target month's length, so day 30 moved
            // into a 29-day month becomes 29.
            val day = lunar.day.coerceAtMost(
                LunarCalendar.daysInMonth(lunar.year, m.first, m.second),
            )
            emit(LunarCalendar.toSolar(LunarDate(lunar.year, m.first, day, m.second)))
        }
    }
    // Only the day changes; the year, month and leap flag come from the latest lunar date.
    val onDayChange: (Int) -> Unit = remember { { emit(LunarCalendar.toSolar(currentLunar.copy(day = it))) } }

    val currentMonthLabel by rememberUpdatedState(monthLabel)
    // Re-remembered whenever leapMonth changes, because the index-to-month mapping depends on it;
    // the caller's label function is read through state.
    val monthIndexLabel = remember(leapMonth) {
        { index: Int ->
            val (m, leap) = lunarMonthOfIndex(index, leapMonth)
            currentMonthLabel(m, leap)
        }
    }

    NumberPickerRow(
        modifier = modifier
            .widthIn(max = NumberPickerDefaults.pickersMaxWidth)
            .fillMaxWidth()
            .numberPickerDividers(dividerColor)
            .padding(insideMargin),
    ) {
        val fields = fieldOrder.fields
        fields.forEachIndexed { index, field ->
            val realign = numberPickerColumnAlignment(index, fields.size)
            // Keying by field ties each wheel's composition state to its field, so reordering
            // fieldOrder does not swap state between wheels.
            key(field) {
                when (field) {
                    // The year wheel always wraps across the lunar years of the bounds, even at an
                    // endpoint, and emit clamps any date it produces.
                    DateField.Year -> NumberPickerWheel(
                        value = lunar.year,
                        onValueChange = onYearChange,
                        label = yearLabel,
                        modifier = Modifier.width(columnWidth),
                        enabled = enabled,
                        range = minLunar.year..maxLunar.year,
                        wrapAround = true,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                        contentWidth = columnWidth,
                        contentAlignment = realign,
                        longPressStepInterval = LunarDatePickerDefaults.yearStepInterval,
                    )

                    // Wrapping is turned off at either endpoint, so the trimmed month list does
                    // not loop back to months that are out of range.
                    DateField.Month -> NumberPickerWheel(
                        value = monthIndex,
                        onValueChange = onMonthChange,
                        label = monthIndexLabel,
                        modifier = Modifier.width(columnWidth),
                        enabled = enabled,
                        range = monthRange,
                        wrapAround = !atMin && !atMax,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                        contentWidth = columnWidth,
                        contentAlignment = realign,
                        longPressStepInterval = LunarDatePickerDefaults.monthStepInterval,
                    )

                    // The day range is trimmed to the reachable side at an endpoint, the same way
                    // as the month column.
                    DateField.Day -> NumberPickerWheel(
                        value = lunar.day,
                        onValueChange = onDayChange,
                        label = dayLabel,
                        modifier = Modifier.width(columnWidth),
                        enabled = enabled,
                        range = dayRange,
                        wrapAround = !atMin && !atMax,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                        contentWidth = columnWidth,
                        contentAlignment = realign,
                        longPressStepInterval = LunarDatePickerDefaults.dayStepInterval,
                    )
                }
            }
        }
    }
}

// 月列索引 ↔ (month, isLeapMonth) 双向映射，闰月紧跟在其本月之后。
private fun lunarMonthIndex(month: Int, isLeapMonth: Boolean, leapMonth: Int): Int =
    if (leapMonth != 0 && month >= leapMonth && (month != leapMonth || isLeapMonth)) month else month - 1

/**
 * The inverse of lunarMonthIndex: with leapMonth 4, index 3 gives (4, false), index 4 gives (4,
 * true), and index 5 gives (5, false).
 */
private fun lunarMonthOfIndex(index: Int, leapMonth: Int): Pair<Int, Boolean> =
    if (leapMonth != 0 && index >= leapMonth) {
        if (index == leapMonth) leapMonth to true else index to false
    } else {
        index + 1 to false
    }
