/*
 * Holds one display row with preformatted time, date and day text, duration, live, archive and
 * future flags, and progress; no field has a default.
 */
package online.brivetor.stb.core

data class EpgRowItem(
    val startUtc: Long,
    val endUtc: Long,
    val title: String,
    val description: String,
    val iconUrl: String,
    val timeText: String,
    val dateText: String,
    val dayLabel: String,
    val durationMin: Int,
    val isLive: Boolean,
    val isArchive: Boolean,
    val isFuture: Boolean,
    val progress: Float
)
