/*
 * Renders a time selector as a row of scrolling wheels for hour, minute and, outside 24-hour mode,
 * a morning/afternoon wheel, and reports every change as a new TimeValue whose hour is always
 * 0..23. The incoming value is clamped first, and the wheel callbacks read the latest value,
 * callback and mode through rememberUpdatedState, so the lambdas stay the same objects across
 * recompositions yet act on fresh data. In 12-hour mode the hour is shown as 1..12 and mapped back
 * using the current half of the day. Wheel order follows amPmFirst and the layout direction.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.theme.COUITheme

/** Zero-padded two-digit labels, used for 24-hour hours and for minutes. */
private val TwoDigitLabel: (Int) -> String = { it.toString().padStart(2, '0') }

/** Plain numeric hour labels (1–12) for 12-hour mode. */
private val PlainLabel: (Int) -> String = { it.toString() }

/** Wheel-based time picker with hour, minute and, in 12-hour mode, AM/PM columns. */
@Composable
fun TimePicker(
    value: TimeValue,
    onValueChange: (TimeValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    is24Hour: Boolean = true,
    amPmFirst: Boolean = TimePickerDefaults.localeAmPmFirst(),
    amLabel: String = TimePickerDefaults.amLabel(),
    pmLabel: String = TimePickerDefaults.pmLabel(),
    hourUnit: String = TimePickerDefaults.hourUnit,
    minuteUnit: String = TimePickerDefaults.minuteUnit,
    visibleItemCount: Int = 3,
    hourColumnWidth: Dp = TimePickerDefaults.hourColumnWidth,
    minuteColumnWidth: Dp = TimePickerDefaults.minuteColumnWidth,
    amPmColumnWidth: Dp = TimePickerDefaults.amPmColumnWidth,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    dividerColor: Color = COUITheme.colorScheme.divider,
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    itemHeight: Dp = NumberPickerDefaults.itemHeight,
    insideMargin: PaddingValues = TimePickerDefaults.insideMargin
) {
    // Clamp out-of-range values defensively.
    val coercedHour = value.hour.coerceIn(0, 23)
    // Callbacks build on these clamped values, so a change from any wheel also carries the clamped
    // other field, e.g. hour 25 comes back as 23.
    val coercedMinute = value.minute.coerceIn(0, 59)

    // ── Latest values for the remembered callbacks ────────────────────────────

    val currentValue by rememberUpdatedState(TimeValue(coercedHour, coercedMinute))
    // The lambdas below are created once by remember; without these updated states they would keep
    // calling the first onValueChange and see the first value and mode.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentIs24Hour by rememberUpdatedState(is24Hour)

    // ── Stable callbacks ──────────────────────────────────────────────────────

    val onHourChange = remember {
        { newHour: Int ->
            val current = currentValue
            // In 12-hour mode the wheel gives 1..12 and the half of the day comes from the current
            // hour: at 15:00, picking 12 gives 12 (noon) and picking 3 gives 15; at 09:00, picking
            // 12 gives 0 (midnight).
            val normalizedHour = if (currentIs24Hour) newHour
            else {
                if (current.hour < 12) newHour % 12
                else 12 + (newHour % 12)
            }
            // The minute is taken from the current value, so an hour change never moves the
            // minute.
            currentOnValueChange(TimeValue(normalizedHour, current.minute))
        }
    }

    val onMinuteChange = remember {
        { newMinute: Int ->
            currentOnValueChange(currentValue.copy(minute = newMinute))
        }
    }

    val onAmPmChange = remember {
        { newIndex: Int ->
            val current = currentValue
            // Index 0 means the first half of the day: the hour is cut to 0..11, and 12 is added
            // for index 1, e.g. 09:30 with index 1 becomes 21:30.
            val normalizedHour = current.hour % 12 + if (newIndex == 0) 0 else 12
            // Picking the half the value is already in emits nothing.
            if (normalizedHour != current.hour) {
                currentOnValueChange(TimeValue(normalizedHour, current.minute))
            }
        }
    }

    // ── Stable label lambdas ──────────────────────────────────────────────────

    val amPmLabel = remember(amLabel, pmLabel) {
        { index: Int -> if (index == 0) amLabel else pmLabel }
    }

    // ── Derived hour display value (12hr) ─────────────────────────────────────
    val hourLabel = if (is24Hour) TwoDigitLabel else PlainLabel
    // The 12-hour range has no 0, so midnight and noon need the mapping below.
    val hourRange = if (is24Hour) 0..23 else 1..12
    val selectedHour = if (is24Hour) coercedHour else coercedHour % 12
    // Both 0 and 12 give 0 after % 12 and are shown as 12, keeping the value inside 1..12.
    val normalizedSelectedHour = if (selectedHour == 0 && !is24Hour) 12 else selectedHour

    // ── Wheel order ───────────────────────────────────────────────────────────
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    val showAmPm = !is24Hour
    // The slot list is rebuilt only when one of these three inputs changes.
    val wheels = remember(showAmPm, amPmFirst, isRtl) {
        buildList {
            // With amPmFirst the AM/PM wheel leads; otherwise it is added after the minute wheel.
            if (showAmPm && amPmFirst) add(TimePickerWheelSlot.AmPm)
            add(TimePickerWheelSlot.Hour)
            add(TimePickerWheelSlot.Minute)
            if (showAmPm && !amPmFirst) add(TimePickerWheelSlot.AmPm)
        }.let { if (isRtl) it.reversed() else it }
    }

    // ── Layout ────────────────────────────────────────────────────────────────
    NumberPickerRow(
        modifier = modifier
            .widthIn(max = NumberPickerDefaults.pickersMaxWidth)
            .fillMaxWidth()
            .numberPickerDividers(dividerColor)
            .padding(insideMargin)
    ) {
        // Alignment depends on the position and on the wheel count, which is 2 in 24-hour mode and
        // 3 otherwise.
        wheels.forEachIndexed { slotIndex, slot ->
            val alignment = numberPickerColumnAlignment(slotIndex, wheels.size)
            // Keying by slot ties each wheel's composition state to its slot rather than its
            // position, so reversing for RTL or adding the AM/PM wheel does not hand one wheel's
            // state to another.
            key(slot) {
                when (slot) {
                    // The value is 0 before noon and 1 from noon on, and this wheel does not wrap,
                    // so it stops at either end.
                    TimePickerWheelSlot.AmPm -> NumberPickerWheel(
                        value = if (coercedHour < 12) 0 else 1,
                        onValueChange = onAmPmChange,
                        modifier = Modifier.width(amPmColumnWidth),
                        enabled = enabled,
                        range = 0..1,
                        label = amPmLabel,
                        visibleItemCount = visibleItemCount,
                        wrapAround = false,
                        colors = colors,
                        textStyle = textStyle,
                        unselectedTextSize = TimePickerDefaults.amPmUnselectedTextSize,
                        itemHeight = itemHeight,
                        contentWidth = amPmColumnWidth,
                        contentAlignment = alignment
                    )
                    // The hour wheel wraps, so scrolling past the last hour continues from the
                    // first.
                    TimePickerWheelSlot.Hour -> NumberPickerWheel(
                        value = normalizedSelectedHour,
                        onValueChange = onHourChange,
                        modifier = Modifier.width(hourColumnWidth),
                        enabled = enabled,
                        range = hourRange,
                        label = hourLabel,
                        unit = hourUnit,
                        visibleItemCount = visibleItemCount,
                        wrapAround = true,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                        contentWidth = hourColumnWidth,
                        contentAlignment = alignment
                    )
                    // Minutes always use 0..59 with two-digit labels in both modes, and holding a
                    // press steps at the interval set in TimePickerDefaults.
                    TimePickerWheelSlot.Minute -> NumberPickerWheel(
                        value = coercedMinute,
                        onValueChange = onMinuteChange,
                        modifier = Modifier.width(minuteColumnWidth),
                        enabled = enabled,
                        range = 0..59,
                        label = TwoDigitLabel,
                        unit = minuteUnit,
                        visibleItemCount = visibleItemCount,
                        wrapAround = true,
                        longPressStepInterval = TimePickerDefaults.minuteStepInterval,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                        contentWidth = minuteColumnWidth,
                        contentAlignment = alignment
                    )
                }
            }
        }
    }
}
