package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun CalendarMonth(
    year: Int,
    month: Int,
    selected: DateValue,
    today: DateValue?,
    minEpoch: Long,
    maxEpoch: Long,
    firstDayOfWeek: Int,
    weekdayLabel: (isoDow: Int) -> String,
    dayLabel: (day: Int) -> String,
    colors: CalendarPickerColors,
    weekdayTextStyle: TextStyle,
    dayTextStyle: TextStyle,
    onDaySelected: (DateValue) -> Unit,
) {
    val dim = daysInMonth(year, month)
    // Blank cells before day 1, as a column count from firstDayOfWeek. mod keeps it in 0..6 when
    // the weekday precedes the week start: day 1 on ISO 3 with a week starting on ISO 7 gives (3 -
    // 7).mod(7) = 3.
    val lead = (dayOfWeek(year, month, 1) - firstDayOfWeek).mod(7) // 0 = 首列
    // Five rows hold 35 cells, so a 31-day month with lead 5 needs a sixth row (36 > 35).
    val sixRows = lead + dim > 35
    val selectedDay = if (selected.year == year && selected.month == month) selected.day else null
    val todayDay =
        if (today != null && today.year == year && today.month == month) today.day else null
    val firstEpoch = civilToEpochDay(year, month, 1)
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Selected-cell animation: a freshly chosen day's pill appears (0 -> 1),
    // while the previously selected day's pill fades out (1 -> 0) at the
    // same time.
    val appear = remember { Animatable(1f) }
    val prevFade = remember { Animatable(0f) }
    // Seeded with the current selection, so the first effect run sees no change and the pill shows
    // at full size (appear starts at 1) with nothing fading (prevFade starts at 0).
    val holder = remember { SelectionHolder(selectedDay) }
    LaunchedEffect(selectedDay) {
        val previous = holder.day
        holder.day = selectedDay
        // Moving the selection to another month (null here) starts no animation, but holder.day
        // still becomes null.
        if (previous != selectedDay && selectedDay != null) {
            holder.fadingDay = previous
            launch {
                appear.snapTo(0f)
                appear.animateTo(1f)
            }
            if (previous != null) {
                launch {
                    prevFade.snapTo(1f)
                    prevFade.animateTo(0f)
                }
            }
        }
    }

    // Transient press-down feedback: set while a finger is actually down on
    // a day's cell (via detectTapGestures' onPress), cleared on release.
    val pressedCell = remember { mutableStateOf<Int?>(null) }
    // The tap handler outlives recompositions, so it reads the latest callback.
    val currentOnDaySelected by rememberUpdatedState(onDaySelected)
    val textMeasurer = rememberTextMeasurer(cacheSize = 48)

    Canvas(
        Modifier
            .fillMaxWidth()
            .height(CalendarPickerDefaults.MonthHeight)
            .padding(horizontal = CalendarPickerDefaults.MonthPaddingHorizontal)
            .pointerInput(year, month, lead, sixRows, isRtl) {
                // Returns a grid index in 0 until rows * 7, not a day number. Cells before lead or
                // past dim map to days outside this month.
                fun cellAt(offset: Offset): Int? {
                    val cw = size.width / 7f
                    val headerPx = CalendarPickerDefaults.WeekdayHeight.toPx()
                    if (offset.x < 0f || offset.x >= 7 * cw ||
                        offset.y < headerPx || offset.y >= size.height
                    ) return null
                    val rowHeight = rowHeightPx(sixRows)
                    // coerceIn guards against float rounding at the right edge producing column 7.
                    val rawCol = (offset.x / cw).toInt().coerceIn(0, 6)
                    // LTR: column 0 is on the left. RTL mirrors it: the last
                    // logical column is over on the left.
                    val col = if (isRtl) 6 - rawCol else rawCol
                    // Non-negative, because y below the header is rejected above.
                    val row = ((offset.y - headerPx) / rowHeight).toInt()
                    if (row >= if (sixRows) 6 else 5) return null
                    return row * 7 + col
                }
                detectTapGestures(
                    onPress = { pos ->
                        pressedCell.value = cellAt(pos)
                        tryAwaitRelease()
                        pressedCell.value = null
                    },
                    onTap = { pos ->
                        cellAt(pos)?.let { cellIndex ->
                            currentOnDaySelected(epochDayToCivil(firstEpoch + (cellIndex - lead)))
                        }
                    },
                )
            },
    ) {
        // Same row height as the hit test, so taps land on the cell drawn under them.
        val rowHeight = rowHeightPx(sixRows)
        val totalRows = if (sixRows) 6 else 5
        val cellWidth = size.width / 7f
        val headerPx = CalendarPickerDefaults.WeekdayHeight.toPx()

        // 1) Weekday header, starting at firstDayOfWeek.
        for (col in 0 until 7) {
            // Logical column to ISO weekday. With firstDayOfWeek 7, column 0 is 7 and column 1 is
            // 1.
            val iso = ((firstDayOfWeek - 1 + col) % 7) + 1
            drawMeasuredLabel(
                textMeasurer = textMeasurer,
                label = weekdayLabel(iso),
                style = weekdayTextStyle,
                color = colors.todayTextColor,
                cellCenter = Offset(cellWidth * col + cellWidth / 2f, headerPx / 2f),
                isRtl = isRtl,
                alignCellRight = col == 6,
            )
        }

        // 2) Days
        val cellRadius = 18.dp.toPx()
        val diameter = cellRadius * 2f

        drawDayCells(
            textMeasurer = textMeasurer,
            rowHeightPx = rowHeight, totalRows = totalRows, cellWidth = cellWidth,
            headerPx = headerPx, cellRadius = cellRadius, diameter = diameter,
            lead = lead, dim = dim, firstEpoch = firstEpoch,
            minEpoch = minEpoch, maxEpoch = maxEpoch, selectedDay = selectedDay,
            isRtl = isRtl, holder = holder, appear = appear.value, prevFade = prevFade.value,
            todayDay = todayDay, colors = colors, dayLabel = dayLabel,
            dayTextStyle = dayTextStyle, isPressed = pressedCell.value,
        )
    }
}
