/*
 * Provides the Android side of the picker platform hooks. Date and time patterns come from
 * `DateFormat.getBestDateTimePattern` for the default locale, and today's date is read from a
 * `Calendar`. Localized month, weekday, AM/PM and "today" labels are built into one
 * `PickerSymbols`, and date formatters are returned as closures. A composable prepares the click
 * sound once per application context and hands back a function that plays it.
 */
package io.github.dortalor.coui.kmp.basic

import android.graphics.Paint
import android.text.format.DateFormat
import android.text.format.DateUtils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 按 applicationContext 预加载点击音效，并返回播放函数。
 */
@Composable
fun rememberNumberPickerClickSound(): () -> Unit {
    val context = LocalContext.current.applicationContext
    // Keying `remember` on the application context means `prepare` runs once per context, not on
    // every recomposition, and the same play lambda is returned each time.
    return remember(context) {
        NumberPickerClickSound.prepare(context)
        val play: () -> Unit = { NumberPickerClickSound.play() }
        play
    }
}

/**
 * On Android the velocity is returned unscaled whatever the density.
 */
actual fun numberPickerVelocityScale(density: Float): Float = 1f

/**
 * A new `Paint` is made for each call. The array holds the font's top then bottom relative to the
 * baseline, so top is normally negative.
 */
actual fun numberPickerFontTopBottom(textSizePx: Float): FloatArray = Paint().run {
    this.textSize = textSizePx
    fontMetrics.let { floatArrayOf(it.top, it.bottom) }
}

actual fun platformDatePattern(): String =
    DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMMdd")

actual fun platformToday(): DateValue {
    val calendar = Calendar.getInstance()
    // `Calendar.MONTH` counts from zero, so the +1 gives a 1..12 month; March reads as 2 and is
    // stored as 3.
    return DateValue(
        year = calendar.get(Calendar.YEAR),
        month = calendar.get(Calendar.MONTH) + 1,
        day = calendar.get(Calendar.DAY_OF_MONTH),
    )
}

actual fun platformTimePattern(): String =
    DateFormat.getBestDateTimePattern(Locale.getDefault(), "hm")

actual fun platformPickerSymbols(): PickerSymbols {
    // 月份与星期标签取自平台本地化格式；调用方在 remember 中缓存结果。
    val locale = Locale.getDefault()
    val monthPattern = DateFormat.getBestDateTimePattern(locale, "MMM")
    val monthFormatter = SimpleDateFormat(monthPattern, locale)
    val dayFormatter = SimpleDateFormat("EEE", locale)
    val monthCalendar = Calendar.getInstance(locale)
    // Each label is formatted from the first day of month `index` in a fixed year. `clear()` drops
    // the fields left over from the previous iteration before `set`.
    val months = List(12) { index ->
        monthCalendar.clear()
        monthCalendar.set(2001, index, 1)
        monthFormatter.format(monthCalendar.time)
    }
    // 2001-01-07 是星期日，星期标签从周日开始排列。
    val weekdays = List(7) { index ->
        monthCalendar.clear()
        monthCalendar.set(2001, Calendar.JANUARY, index + 7)
        dayFormatter.format(monthCalendar.time)
    }
    // `DateUtils` numbers days from 1 for Sunday, so `index + 1` maps index 0 to Sunday, keeping
    // the same order as `weekdays`.
    val shortestWeekdays = List(7) { index ->
        DateUtils.getDayOfWeekString(index + 1, DateUtils.LENGTH_SHORTEST)
    }
    val amPm = DateFormatSymbols.getInstance(locale).amPmStrings
    // Asking for the relative span between a time and itself at day resolution yields the locale's
    // word for today.
    val now = System.currentTimeMillis()
    return PickerSymbols(
        shortMonths = months,
        shortWeekdays = weekdays,
        shortestWeekdays = shortestWeekdays,
        am = amPm[0],
        pm = amPm[1],
        today = DateUtils.getRelativeTimeSpanString(now, now, DateUtils.DAY_IN_MILLIS).toString(),
    )
}

/**
 * The pattern, formatter and `Calendar` are built once per call. Each invocation of the returned
 * closure clears and refills that one captured `Calendar`, converting the month back to
 * zero-based, so `DateValue(2024, 3, 5)` sets `MONTH` to 2.
 */
actual fun platformDateFormatter(format: PickerDateFormat): (DateValue) -> String {
    val locale = Locale.getDefault()
    val pattern = DateFormat.getBestDateTimePattern(locale, format.skeleton)
    val formatter = SimpleDateFormat(pattern, locale)
    val calendar = Calendar.getInstance(locale)
    return { value ->
        calendar.clear()
        calendar.set(value.year, value.month - 1, value.day)
        formatter.format(calendar.time)
    }
}
