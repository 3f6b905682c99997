package io.github.dortalor.coui.kmp.basic

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import android.icu.util.ULocale

// Days since 1970-01-01 for a proleptic Gregorian date.
internal fun civilToEpochDay(year: Int, month: Int, day: Int): Long {
    // January and February count as months 11 and 12 of the previous year, so a leap day falls at
    // the end of the shifted year.
    val y = year.toLong() - if (month <= 2) 1L else 0L
    // Floors toward negative infinity so years before 0 land in the right 400-year era.
    val era = (if (y >= 0L) y else y - 399L) / 400L
    val yearOfEra = y - era * 400L
    val dayOfYear = (153 * ((month + 9) % 12) + 2) / 5 + day - 1
    val dayOfEra = yearOfEra * 365L + yearOfEra / 4L - yearOfEra / 100L + dayOfYear.toLong()
    // 146097 is the number of days in 400 years. For example, 1970-01-01 gives 0.
    return era * 146097L + dayOfEra - 719468L
}

// Inverse of civilToEpochDay.
internal fun epochDayToCivil(epochDay: Long): DateValue {
    val z = epochDay + 719468L
    val era = (if (z >= 0L) z else z - 146096L) / 146097L
    val dayOfEra = z - era * 146097L
    val yearOfEra = (dayOfEra - dayOfEra / 1460L + dayOfEra / 36524L - dayOfEra / 146096L) / 365L
    val y = yearOfEra + era * 400L
    val dayOfYear = dayOfEra - (365L * yearOfEra + yearOfEra / 4L - yearOfEra / 100L)
    val monthPrime = (5L * dayOfYear + 2L) / 153L
    val day = (dayOfYear - (153L * monthPrime + 2L) / 5L + 1L).toInt()
    val month = (monthPrime + if (monthPrime < 10L) 3L else -9L).toInt()
    val year = (y + if (month <= 2) 1L else 0L).toInt()
    return DateValue(year, month, day)
}

/**
 * Returns 1 for Monday through 7 for Sunday. Epoch day 0 was a Thursday, giving 4, and mod keeps
 * negative days in range.
 */
internal fun dayOfWeek(year: Int, month: Int, day: Int): Int =
    (((civilToEpochDay(year, month, day) + 3L).mod(7L)) + 1L).toInt()

/**
 * Chinese lunar calendar, computed by the platform's [ChineseCalendar]. Lunar years are numbered
 * like the Gregorian year in which they begin.
 */
object LunarCalendar {
    /** First solar day of lunar year 1900. */
    val minSolarDate = DateValue(1900, 1, 31)
    val maxSolarDate = DateValue(2100, 12, 31)

    // ChineseCalendar counts extended years from 2637 BCE.
    private const val EXTENDED_YEAR_OFFSET = 2637
    private const val MILLIS_PER_DAY = 86_400_000L

    private fun calendar(): ChineseCalendar =
        ChineseCalendar(TimeZone.GMT_ZONE, ULocale.ROOT)

    private fun ChineseCalendar.setLunar(year: Int, month: Int, day: Int, isLeapMonth: Boolean) {
        clear()
        set(ChineseCalendar.EXTENDED_YEAR, year + EXTENDED_YEAR_OFFSET)
        set(ChineseCalendar.MONTH, month - 1)
        set(ChineseCalendar.IS_LEAP_MONTH, if (isLeapMonth) 1 else 0)
        set(ChineseCalendar.DAY_OF_MONTH, day)
    }

    private fun ChineseCalendar.lunarDate(): LunarDate = LunarDate(
        year = get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET,
        month = get(ChineseCalendar.MONTH) + 1,
        day = get(ChineseCalendar.DAY_OF_MONTH),
        isLeapMonth = get(ChineseCalendar.IS_LEAP_MONTH) == 1,
    )

    fun fromSolar(date: DateValue): LunarDate = calendar().run {
        // Noon keeps the instant inside the day whatever the rounding.
        timeInMillis = civilToEpochDay(date.year, date.month, date.day) * MILLIS_PER_DAY + MILLIS_PER_DAY / 2
        lunarDate()
    }

    /** The solar date of [date], or null when that lunar date does not exist. */
    fun toSolar(date: LunarDate): DateValue? = calendar().run {
        setLunar(date.year, date.month, date.day, date.isLeapMonth)
        val epochDay = Math.floorDiv(timeInMillis, MILLIS_PER_DAY)
        // The calendar rolls a day or leap month that does not exist into the next month.
        if (lunarDate() != date) null else epochDayToCivil(epochDay)
    }

    /** The month that is repeated as a leap month in lunar [year], or 0 when there is none. */
    fun leapMonth(year: Int): Int = calendar().run {
        setLunar(year, 1, 1, false)
        while (get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET == year) {
            if (get(ChineseCalendar.IS_LEAP_MONTH) == 1) return@run get(ChineseCalendar.MONTH) + 1
            add(ChineseCalendar.MONTH, 1)
        }
        0
    }

    fun daysInMonth(year: Int, month: Int, isLeapMonth: Boolean): Int = calendar().run {
        setLunar(year, month, 1, isLeapMonth)
        getActualMaximum(ChineseCalendar.DAY_OF_MONTH)
    }

    /**
     * Moves [date] to lunar [year]: a leap month becomes the plain month of that number when the
     * year has no such leap month, and the day is clamped to the month's length.
     */
    fun changeYear(date: LunarDate, year: Int): DateValue? {
        val isLeapMonth = date.isLeapMonth && leapMonth(year) == date.month
        val day = date.day.coerceAtMost(daysInMonth(year, date.month, isLeapMonth))
        return toSolar(LunarDate(year, date.month, day, isLeapMonth))
    }

    /** Chinese name of a lunar day, 初一 to 三十. */
    fun dayName(day: Int): String {
        val digits = "一二三四五六七八九十"
        return when {
            day <= 10 -> "初" + digits[day - 1]
            day < 20 -> "十" + digits[day - 11]
            day == 20 -> "二十"
            day < 30 -> "廿" + digits[day - 21]
            else -> "三十"
        }
    }
}
