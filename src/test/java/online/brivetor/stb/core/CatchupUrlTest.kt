/*
 * Parses a four-channel playlist with one channel per catch-up style and checks the archive URL
 * CatchupResolver builds for a one-hour programme watched a day later. Each expected URL shows one
 * rule. Flussonic rewrites the stream file to archive-start-duration and keeps the query. Default
 * fills the placeholders of an absolute source. Append adds the source to the live URL. A relative
 * source resolves against the stream URL's directory.
 */
package online.brivetor.stb.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatchupUrlTest {
    @Test
    fun archiveUrlPerCatchupKind() {
        val channels = M3uParser.parseContent(
            """
            #EXTM3U
            #EXTINF:-1 catchup="flussonic",Fs
            http://h/fs/index.m3u8?token=t
            #EXTINF:-1 catchup="default" catchup-source="http://h/arc?utc={utc}&end={utcend}",Def
            http://h/def/live.m3u8
            #EXTINF:-1 catchup="append" catchup-source="?utc={start}&lutc={lutc}",App
            http://h/app/live.m3u8
            #EXTINF:-1 catchup="default" catchup-source="../arc/{start}-{duration}.m3u8",Rel
            http://h/rel/ch/live.m3u8
            """.trimIndent(),
        )
        // Times are epoch seconds: the programme lasts 3600, so {duration} is 3600, and {lutc} is
        // filled with now.
        val start = 1_700_000_000L
        val end = start + 3600
        val now = start + 86_400
        assertEquals(
            listOf(
                "http://h/fs/archive-$start-3600.m3u8?token=t",
                "http://h/arc?utc=$start&end=$end",
                "http://h/app/live.m3u8?utc=$start&lutc=$now",
                "http://h/rel/arc/$start-3600.m3u8",
            ),
            channels.map { CatchupResolver.resolveUrl(it.streamUrl, it.catchup, it.catchupSource, start, end, now) },
        )
    }
}
