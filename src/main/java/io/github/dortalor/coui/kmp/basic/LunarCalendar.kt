package io.github.dortalor.coui.kmp.basic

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
 * Returns 1 for Monday through 7 for Sunday. Epoch day 0 was a Thursday, giving 5, and mod keeps
 * negative days in range.
 */
internal fun dayOfWeek(year: Int, month: Int, day: Int): Int =
    (((civilToEpochDay(year, month, day) + 4L).mod(7L)) + 1L).toInt()
