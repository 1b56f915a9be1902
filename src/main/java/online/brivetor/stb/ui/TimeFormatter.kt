/*
 * Turns epoch seconds into local clock and date text in the system default zone, and seconds into
 * a zero-padded duration; each formatter is built once and reused.
 */
package online.brivetor.stb.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formateadores de fecha y hora compartidos. */
object TimeFormatter {
    private val hmFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val hmsFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * The default locale is read once when the object initializes, so later locale changes do not
     * alter these day and month names.
     */
    private val dateHeaderFormatter = DateTimeFormatter.ofPattern("EEE dd MMM", Locale.getDefault())
    private val fullDateFormatter = DateTimeFormatter.ofPattern("EEE dd.MM.yyyy", Locale.getDefault())

    /**
     * Zero or negative timestamps are treated as unknown and yield a placeholder instead of being
     * formatted.
     */
    fun formatHm(utcSec: Long): String =
        if (utcSec <= 0L) "--:--"
        else Instant.ofEpochSecond(utcSec).atZone(ZoneId.systemDefault()).format(hmFormatter)

    fun formatHmsClock(utcSec: Long): String =
        if (utcSec <= 0L) "--:--:--"
        else Instant.ofEpochSecond(utcSec).atZone(ZoneId.systemDefault()).format(hmsFormatter)

    fun formatDayHeader(utcSec: Long): String =
        if (utcSec <= 0L) ""
        else Instant.ofEpochSecond(utcSec).atZone(ZoneId.systemDefault()).format(dateHeaderFormatter)

    fun formatFullDate(utcSec: Long): String =
        if (utcSec <= 0L) ""
        else Instant.ofEpochSecond(utcSec).atZone(ZoneId.systemDefault()).format(fullDateFormatter)

    fun formatDurationHms(sec: Double): String {
        // Fractions are truncated and negatives clamp to zero, and hours are not wrapped, so
        // 90061.7 gives 25:01:01.
        val s = sec.toLong().coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val r = s % 60
        return String.format("%02d:%02d:%02d", h, m, r)
    }
}
