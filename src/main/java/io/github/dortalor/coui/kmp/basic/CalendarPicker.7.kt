package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Lays out one month's day cells in rows and gives each cell its accessibility description,
// selection state and click or disabled behaviour.
@Composable
private fun CalendarMonthSemantics(
    year: Int,
    month: Int,
    selectedDate: DateValue,
    minEpoch: Long,
    maxEpoch: Long,
    firstDayOfWeek: Int,
    dateDescription: (DateValue) -> String,
    onDaySelected: (DateValue) -> Unit
) {
    val daysCount = daysInMonth(year, month)
    val firstDayOfWeekIndex = dayOfWeek(year, month, 1)
    // Number of cells in the first row that come before day 1, relative to the configured first weekday.
    val monday = (firstDayOfWeekIndex - firstDayOfWeek).mod(7)
    val leadingEmptyCells = monday
    // Six rows are needed only when the leading cells plus the month's days overflow 35. For
    // example, 5 leading cells and 31 days give 36, so six rows.
    val isSixRows = (leadingEmptyCells + daysCount) > 35
    val startEpoch = civilToEpochDay(year, month, 1)
    val selectedEpoch = civilToEpochDay(selectedDate.year, selectedDate.month, selectedDate.day)

    // Five-row months add the extra height to every row. Six-row months use the plain day height.
    val rowHeight = CalendarPickerDefaults.dayHeight + if (isSixRows) 0.dp else CalendarPickerDefaults.fiveRowExtraHeight
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CalendarPickerDefaults.monthPaddingHorizontal)
            .padding(top = CalendarPickerDefaults.weekdayHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val rows = if (isSixRows) 6 else 5
        repeat(rows) { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                repeat(7) { col ->
                    // Cells before and after the month map to days of the neighbouring months.
                    val epochDay = startEpoch + row * 7 + col - leadingEmptyCells
                    // Both bounds are inclusive. Cells outside them get disabled semantics instead
                    // of a click action.
                    val isSelectable = minEpoch <= epochDay && epochDay <= maxEpoch
                    // The lambda is rebuilt only when one of these keys changes. Otherwise the
                    // same instance is reused.
                    val daySemantics = remember<SemanticsPropertyReceiver.() -> Unit>(
                        epochDay, dateDescription, selectedEpoch, isSelectable, onDaySelected
                    ) {
                        {
                            val date = epochDayToCivil(epochDay)
                            contentDescription = dateDescription(date)
                            this.selected = epochDay == selectedEpoch
                            this.role = Role.Button
                            if (isSelectable) {
                                onClick(action = { onDaySelected(date); true })
                            } else {
                                disabled()
                            }
                        }
                    }

                    // The cell draws nothing and only carries semantics. weight(1f) splits the row
                    // into seven equal columns.
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .semantics(properties = daySemantics)
                    )
                }
            }
        }
    }
}
