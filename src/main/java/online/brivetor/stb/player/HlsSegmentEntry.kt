/*
 * One segment of a media playlist, with its sequence number, absolute URL and tags.
 */
package online.brivetor.stb.player

data class HlsSegmentEntry(
    val mediaSequence: Long,
    val resolvedUrl: String,
    val durationSec: Double,
    val infLine: String,
    val keyTag: String? = null,
    val mapTag: String? = null,
    val programDateTime: String? = null,
    val discontinuityBefore: Boolean = false
)
