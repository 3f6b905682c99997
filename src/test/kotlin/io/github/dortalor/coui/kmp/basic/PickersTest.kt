/*
 * Robolectric tests for the calendar, date, time, lunar and number pickers, each launched in
 * COUITheme through ComposeHarness. A test keeps the picker's value in snapshot state that
 * onValueChange writes back. Every gesture therefore recomposes the picker with the reported value
 * before the next step. Buttons and day cells are reached through semantics by their labels.
 * Wheels are reached by descriptions such as "5, 1 - 30", which carry the current value and the
 * wheel's range, and are moved by dragWheel, which turns a row count into a vertical drag. The
 * lunar conversions are checked by direct calls, without any UI.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PickersTest {

    /**
     * Formats every wheel value as a bare decimal, which keeps wheel descriptions such as "30, 0 -
     * 59" predictable in the tests below.
     */
    private val plain: (Int) -> String = { it.toString() }

    /** Drags a wheel by [rows] rows; a positive count moves the finger up, toward later values. */
    private fun ComposeHarness.dragWheel(wheel: SemanticsNode, rows: Float): ComposeHarness {
        // Row height in pixels: itemHeight is in dp, so it is scaled by the display density; at
        // density 2 each dp of itemHeight becomes two pixels.
        val rowPx = NumberPickerDefaults.itemHeight.value * activity.resources.displayMetrics.density
        val center = wheel.boundsInRoot.center
        // The finger starts at the wheel's centre and moves by rows times rowPx, negated so that a
        // positive count drags upward; the 1000 ms advance lets the wheel come to rest before the
        // caller reads the value.
        return drag(center, center + Offset(0f, -rows * rowPx)).advance(1000)
    }

    @Test
    fun calendarPickerMovesMonthsAndPicksADay() {
        // onValueChange writes here, and the launch block reads it, so each change is fed back
        // into CalendarPicker.
        var value by mutableStateOf(DateValue(2024, 3, 15))
        val h = ComposeHarness.launch {
            COUITheme {
                CalendarPicker(
                    value = value,
                    onValueChange = { value = it },
                    minDate = DateValue(2024, 1, 1),
                    maxDate = DateValue(2024, 4, 20),
                    monthYearLabel = { year, month -> "$year/$month" },
                )
            }
        }
        // The message lists every text on screen, so a failed check shows which month label
        // appeared instead.
        assertTrue(h.texts().toString(), h.has("2024/3"))
        h.click("Next month").advance(1000)
        assertTrue(h.texts().toString(), h.has("2024/4"))
        // The last allowed month has no next month.
        assertTrue(h.node("Next month").config.contains(SemanticsProperties.Disabled))

        // Weeks start on Sunday (1): Sunday the 7th opens a row, left of Monday the 1st.
        assertTrue(h.node("April 7, 2024", substring = true).boundsInRoot.left < h.node("April 1, 2024", substring = true).boundsInRoot.left)
        // Day cells are found by substring because their description holds more than the bare
        // date; tapping a cell's centre selects that day.
        h.tap(h.node("April 12, 2024", substring = true).boundsInRoot.center).advance(1000)
        assertEquals(DateValue(2024, 4, 12), value)
        // A day past maxDate is not picked.
        h.tap(h.node("April 25, 2024", substring = true).boundsInRoot.center).advance(1000)
        // The value is unchanged because April 25 lies past the maxDate of April 20.
        assertEquals(DateValue(2024, 4, 12), value)
    }

    @Test
    fun calendarPutsEachDayUnderItsWeekday() {
        // firstDayOfWeek counts from Sunday = 1, java.time from Monday = 1.
        for ((first, firstDayOfWeek) in listOf(LocalDate.of(2025, 6, 1) to 1, LocalDate.of(2025, 9, 1) to 2)) {
            val h = ComposeHarness.launch {
                COUITheme {
                    CalendarPicker(value = DateValue(first.year, first.monthValue, 15), onValueChange = {}, firstDayOfWeek = firstDayOfWeek)
                }
            }
            // Checks the month's first day and the day ten days later, so the placement is tested
            // in the first row and in a later row.
            for (date in listOf(first, first.plusDays(10))) {
                // Builds the English label from java.time: JUNE becomes "June", giving "June 1,
                // 2025".
                val label = "${date.month.name.lowercase().replaceFirstChar(Char::uppercase)} ${date.dayOfMonth}, ${date.year}"
                val cell = h.node(label, substring = true).boundsInRoot
                // The column index is the number of described nodes on the same row that lie left
                // of the cell; nodes on other rows are not counted because they do not share the
                // cell's top.
                val column = h.nodes().count {
                    it.config.contains(SemanticsProperties.ContentDescription) &&
                        it.boundsInRoot.top == cell.top && it.boundsInRoot.left < cell.left
                }
                // DayOfWeek runs from Monday = 1 to Sunday = 7, and value % 7 + 1 turns that into
                // Sunday = 1 to Saturday = 7. Subtracting firstDayOfWeek gives the column, and mod
                // keeps the result non-negative. June 1, 2025 is a Sunday: 7 % 7 + 1 - 1 = 0. June
                // 11 is a Wednesday: 3 + 1 - 1 = 3. September 1 is a Monday with a Monday start: 1
                // + 1 - 2 = 0.
                assertEquals(label, (date.dayOfWeek.value % 7 + 1 - firstDayOfWeek).mod(7), column)
            }
        }
    }

    @Test
    fun datePickerScrollsAndReportsWithinItsBounds() {
        var value by mutableStateOf(DateValue(2024, 4, 5))
        val h = ComposeHarness.launch {
            COUITheme {
                DatePicker(
                    value = value,
                    onValueChange = { value = it },
                    minDate = DateValue(2024, 3, 10),
                    maxDate = DateValue(2025, 12, 31),
                    yearLabel = plain,
                    monthLabel = plain,
                    dayLabel = plain,
                    fieldOrder = DateFieldOrder.YearMonthDay,
                )
            }
        }
        // The day wheel shows April's days 1 to 30 around the 5th; dragging two rows up lands on
        // the 7th.
        h.dragWheel(h.node("5, 1 - 30"), 2f)
        assertEquals(DateValue(2024, 4, 7), value)
        // Back to March in the first year: the 7th lies before minDate and is clamped to it.
        h.dragWheel(h.node("4, 3 - 12"), -1f)
        // In 2024 the month wheel starts at 3 rather than 1 because minDate lies in March of that
        // year.
        assertEquals(DateValue(2024, 3, 10), value)
    }

    @Test
    fun timePickerScrollsAndReportsTheTime() {
        var value by mutableStateOf(TimeValue(10, 30))
        val h = ComposeHarness.launch {
            COUITheme {
                TimePicker(
                    value = value,
                    onValueChange = { value = it },
                    is24Hour = false,
                    amPmFirst = false,
                    amLabel = "AM",
                    pmLabel = "PM",
                )
            }
        }
        // One row up on the minute wheel, ranged 0 - 59, moves 30 to 31 and leaves the hour alone.
        h.dragWheel(h.node("30, 0 - 59"), 1f)
        assertEquals(TimeValue(10, 31), value)
        // The AM/PM wheel has two rows, 0 and 1; moving from AM to PM adds 12 hours, so 10:31
        // becomes 22:31.
        h.dragWheel(h.node("AM, 0 - 1"), 1f)
        assertEquals(TimeValue(22, 31), value)
        // On the 12-hour wheel, 12 in the PM half is noon.
        h.dragWheel(h.node("10, 1 - 12"), 2f)
        // Two rows up from 10 on the 1 - 12 hour wheel reach 12, and the PM half is kept.
        assertEquals(TimeValue(12, 31), value)
    }

    @Test
    fun lunarCalendarConvertsDatesAndLeapMonths() {
        // Lunar new year 2024 fell on 10 February, and the conversion holds in both directions.
        assertEquals(LunarDate(2024, 1, 1), LunarCalendar.fromSolar(DateValue(2024, 2, 10)))
        assertEquals(DateValue(2024, 2, 10), LunarCalendar.toSolar(LunarDate(2024, 1, 1)))
        // leapMonth returns 0 for a year with no repeated month and the number of the repeated
        // month otherwise; 2023 repeats its second month.
        assertEquals(0, LunarCalendar.leapMonth(2024))
        assertEquals(2, LunarCalendar.leapMonth(2023))
        // The leap second month of 2023 begins on 22 March and converts back to the same date.
        assertEquals(LunarDate(2023, 2, 1, isLeapMonth = true), LunarCalendar.fromSolar(DateValue(2023, 3, 22)))
        assertEquals(DateValue(2023, 3, 22), LunarCalendar.toSolar(LunarDate(2023, 2, 1, isLeapMonth = true)))
        // 2024 has no leap month: a leap date does not exist, and a change of year drops the leap.
        assertNull(LunarCalendar.toSolar(LunarDate(2024, 2, 1, isLeapMonth = true)))
        // changeYear answers with a solar date: the leap 2/1 of 2023 becomes the plain 2/1 of
        // 2024, which is 10 March.
        assertEquals(DateValue(2024, 3, 10), LunarCalendar.changeYear(LunarDate(2023, 2, 1, isLeapMonth = true), 2024))
        // minSolarDate is the lower end of the conversion and maps to the first day of lunar 1900.
        assertEquals(LunarDate(1900, 1, 1), LunarCalendar.fromSolar(LunarCalendar.minSolarDate))
        // dayName turns a day number into its Chinese name; the checks cover the numbers 1 and 29.
        assertEquals("初一", LunarCalendar.dayName(1))
        assertEquals("廿九", LunarCalendar.dayName(29))
    }

    @Test
    fun lunarDatePickerShowsAndStepsOutOfALeapMonth() {
        var value by mutableStateOf(DateValue(2024, 2, 10))
        val h = ComposeHarness.launch {
            COUITheme {
                LunarDatePicker(
                    value = value,
                    onValueChange = { value = it },
                    fieldOrder = DateFieldOrder.YearMonthDay,
                )
            }
        }
        // findNode returns null rather than failing, so both nodes are checked in one assertion:
        // the month wheel at index 0 of 0 - 11 shows 正月, and the day wheel spans 1 - 29.
        assertTrue(h.findNode("正月, 0 - 11") != null && h.findNode("初一, 1 - 29") != null)
        // Setting the value from outside moves the picker into 2023's leap second month; idle(3)
        // lets the wheels recompose before the drag.
        value = DateValue(2023, 3, 22)
        h.idle(3)
        // 2023 repeats the second month, so its month wheel has 13 rows.
        h.dragWheel(h.node("闰二月, 0 - 12"), 1f)
        // One row past the leap second month is the third month, and the day stays at the 1st,
        // which is 20 April 2023.
        assertEquals(DateValue(2023, 4, 20), value)
    }

    @Test
    fun numberPickerStepsAndWrapsOnlyWithMoreValuesThanRows() {
        // Starts at the top of the range, so the first step has to wrap.
        var value by mutableStateOf(9)
        var range by mutableStateOf(0..9)
        val h = ComposeHarness.launch {
            COUITheme {
                Box(Modifier.fillMaxSize()) {
                    NumberPicker(value = value, onValueChange = { value = it }, range = range)
                }
            }
        }
        // The picker sits at the top start: tap its bottom row.
        fun tapBelow() {
            val density = h.activity.resources.displayMetrics.density
            // The picker shows three rows, so three itemHeights, scaled by density, give its
            // height in pixels.
            val height = NumberPickerDefaults.itemHeight.value * 3 * density
            // The tap lands 40 dp from the left edge and 5 dp above the bottom, inside the lowest
            // row, which holds the next value.
            h.tap(Offset(40f * density, height - 5f * density)).advance(1000)
        }
        tapBelow()
        // Ten values are more than three rows, so 9 wraps round to 0.
        assertEquals(0, value)
        tapBelow()
        assertEquals(1, value)
        // Three values on three rows do not wrap: the wheel stops at the last one.
        range = 0..2
        value = 2
        // idle(3) lets the new range and value take effect before the next tap.
        h.idle(3)
        tapBelow()
        // The 2 sits at the end of a range that does not wrap, so the tap leaves it at 2.
        assertEquals(2, value)
    }
}
