/*
 * Builds a gzipped XMLTV guide with three programmes around the current minute, serves it locally,
 * and checks that EpgManager imports it and answers the now/next, per-channel row and grid-window
 * queries. Every time derives from now. Past runs from -3h to -1h, Live from -1h to +1h, and Next
 * from +1h to +2h. Each query therefore sees exactly one past, one live and one future show.
 */
package online.brivetor.stb.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream
import okhttp3.OkHttpClient
import online.brivetor.stb.core.LocalHttp.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgRefreshTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun gzipImportGivesNowNextRowsAndGridWindow() {
        // Epoch seconds cut to a whole minute; for example, 1,700,000,059 becomes 1,700,000,040.
        val now = Instant.now().epochSecond / 60 * 60
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
        fun prog(title: String, start: Long, stop: Long) =
            "<programme channel=\"c1\" start=\"${fmt.format(Instant.ofEpochSecond(start))} +0000\" " +
                "stop=\"${fmt.format(Instant.ofEpochSecond(stop))} +0000\"><title>$title</title></programme>"
        val xml = "<tv><channel id=\"c1\"><display-name>One</display-name></channel>" +
            prog("Past", now - 10800, now - 3600) + prog("Live", now - 3600, now + 3600) +
            prog("Next", now + 3600, now + 7200) + "</tv>"
        // The XML is compressed fully before serving, because use closes the gzip stream, which
        // writes its trailer.
        val gz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(xml.toByteArray()) } }.toByteArray()
        // Answers every path with the same gzipped bytes.
        val server = LocalHttp.serve { gz }
        try {
            val config = ConfigManager(File(tmp.root, "config"), File(tmp.root, "data"))
            val epg = EpgManager(config.epgDbFile, config)
            // With 7 days the refresh returns true. Afterwards the state shows that updating has
            // ended at 100 percent and that all 3 programmes were parsed.
            assertTrue(epg.refreshNow(OkHttpClient(), server.url("/epg.xml.gz"), 7))
            val st = epg.state.value
            assertEquals(listOf(false, 100, 3), listOf(st.updating, st.progressPercent, st.parsedCount))
            assertTrue(st.lastUpdatedUtc > 0)

            val nowNext = epg.getCurrentAndNext("c1", "One")
            assertEquals("Live", nowNext.current?.programme?.title)
            assertEquals("Next", nowNext.next?.title)

            // Matched by display name when the id is unknown; catch-up marks the past row archive.
            val ch = ChannelInfo(id = "other", name = "one", catchup = "default")
            // The index of the live row comes back along with the rows.
            val (rows, liveIdx) = epg.buildChannelProgrammeRows(ch, true, 7)
            assertEquals(listOf("Past", "Live", "Next"), rows.map { it.title })
            assertEquals(1, liveIdx)
            assertEquals(listOf(true, false, false), rows.map { it.isArchive })
            assertEquals(listOf(false, true, false), rows.map { it.isLive })

            // One hour offset: the shifted past show ends before the window and is left out.
            val grid = epg.queryGridWindow(listOf(ch), now + 3600, now + 10800, 3600)
            assertEquals(listOf("Live" to now, "Next" to now + 7200), grid["other"]!!.map { it.title to it.startUtc })
        } finally {
            server.stop(0)
        }
    }
}
