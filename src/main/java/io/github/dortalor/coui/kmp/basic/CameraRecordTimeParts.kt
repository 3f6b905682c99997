/*
 * Splits a millisecond duration into hours, minutes and seconds and prints them zero-padded as
 * mm:ss, or as hh:mm:ss once hours is above zero. Negative input is clamped to zero first.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.ranges.coerceAtLeast

internal data class CameraRecordTimeParts(
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
) {
    override fun toString(): String {
        val minuteSecondText = "${minutes.pad()}:${seconds.pad()}"
        return if (hours > 0) "${hours.pad()}:$minuteSecondText" else minuteSecondText
    }

    companion object {
        /**
         * For 3,661,500 ms, elapsed mode gives 3661 s and countdown gives 3662 s. 3661 s splits
         * into 1 h, 1 min and 1 s and prints as 01:01:01.
         */
        fun of(timeMillis: Long, countDown: Boolean): CameraRecordTimeParts {
            val millis = timeMillis.coerceAtLeast(0L)
            // A countdown rounds partial seconds up so it shows 00:00 only once time has run out.
            val seconds = if (countDown) (millis + 999L) / 1000L else millis / 1000L
            return CameraRecordTimeParts(
                hours = (seconds / 3600L).toInt(),
                minutes = ((seconds % 3600L) / 60L).toInt(),
                seconds = (seconds % 60L).toInt(),
            )
        }

        private fun Int.pad(): String = if (this < 10) "0$this" else this.toString()
    }
}
