/*
 * Feeds HlsEventAccumulator a series of parsed live playlists and checks the EVENT playlist it
 * renders. The poll helper builds a media playlist with the given media sequence and 4-second
 * segments named s<n>.ts. The segments are relative to a fixed playlist URL, so the rendered
 * output carries absolute URLs.
 */
package online.brivetor.stb.player

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HlsAccumulatorTest {
    private fun poll(seq: Int, vararg n: Int) = HlsPlaylistParser.parseMediaPlaylist(
        "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$seq\n" + n.joinToString("") { "#EXTINF:4.0,\ns$it.ts\n" },
        "http://h/live/index.m3u8",
    )

    @Test
    fun sequenceGapMarksDiscontinuityAndTrimAdvancesSequence() {
        // Only the last 3 segments are kept. After s1, s2, s5 and s6, the first one is trimmed, so
        // the media sequence becomes 2.
        val acc = HlsEventAccumulator(maxSegments = 3)
        acc.ingest(poll(1, 1, 2))
        // The sequence jumps from 2 to 5, so a discontinuity goes before s5.
        acc.ingest(poll(5, 5))
        acc.ingest(poll(5, 5, 6))
        acc.ingest(poll(5, 5, 6))
        assertEquals(
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:2\n#EXT-X-PLAYLIST-TYPE:EVENT\n" +
                "#EXTINF:4.0,\nhttp://h/live/s2.ts\n#EXT-X-DISCONTINUITY\n" +
                "#EXTINF:4.0,\nhttp://h/live/s5.ts\n#EXTINF:4.0,\nhttp://h/live/s6.ts\n",
            acc.renderEventPlaylist(),
        )
        // Three kept segments of 4 s each give 12 s.
        assertEquals(12.0, acc.getTotalDurationSec(), 0.001)
    }

    @Test
    fun sourceRestartWithNewUrlsAndLowerNumbersIsAppendedAfterDiscontinuity() {
        val acc = HlsEventAccumulator()
        acc.ingest(poll(0, 0, 1, 2))
        acc.ingest(poll(0, 0, 1)) // a repeat of known segments adds nothing
        // New URLs with sequence numbers below those already seen are appended after a
        // discontinuity rather than dropped.
        acc.ingest(poll(0, 10, 11))
        assertEquals(
            listOf("s0", "s1", "s2", "#EXT-X-DISCONTINUITY", "s10", "s11"),
            acc.renderEventPlaylist().lines().filter { it.startsWith("http") || it == "#EXT-X-DISCONTINUITY" }
                .map { it.substringAfterLast('/').removeSuffix(".ts") },
        )
    }
}
