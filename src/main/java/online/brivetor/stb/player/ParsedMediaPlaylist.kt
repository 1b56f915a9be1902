/*
 * Immutable result of parsing a media playlist: header numbers, the segment list and the
 * end-of-list flag.
 */
package online.brivetor.stb.player

data class ParsedMediaPlaylist(
    val version: Int,
    val targetDuration: Int,
    val mediaSequence: Long,
    val segments: List<HlsSegmentEntry>,
    val isEndList: Boolean
)
