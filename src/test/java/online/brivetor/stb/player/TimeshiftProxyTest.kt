/*
 * Starts LocalHlsTimeshiftProxy on an upstream live playlist whose two-segment window slides by
 * one after the first request. It checks that the proxy serves a growing EVENT playlist on the
 * loopback address. The first upstream poll yields seg10 and seg11, and a later one yields seg11
 * and seg12. The served playlist therefore holds seg10 to seg12 from media sequence 10, 12 seconds
 * in total. The proxy, the scope and the upstream server are released in finally.
 */
package online.brivetor.stb.player

import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import online.brivetor.stb.core.LocalHttp
import online.brivetor.stb.core.LocalHttp.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeshiftProxyTest {
    @Test
    fun growingUpstreamIsServedAsEventPlaylist() = runBlocking {
        // The live window slides by one segment after the first poll.
        val polls = AtomicInteger()
        val upstream = LocalHttp.serve {
            // getAndIncrement returns 0 only on the first request, so every later poll sees the
            // window from 11.
            val first = if (polls.getAndIncrement() == 0) 10 else 11
            ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
                (first..first + 1).joinToString("") { "#EXTINF:4.0,\nseg$it.ts\n" }).toByteArray()
        }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val proxy = LocalHlsTimeshiftProxy(OkHttpClient(), scope)
        try {
            // start returns the local playlist URL; the test expects it to be non-null.
            val local = proxy.start(upstream.url("/live/index.m3u8"))!!
            assertTrue(local.startsWith("http://127.0.0.1:"))
            // A client that drops its connection at once leaves the proxy serving the others.
            Socket("127.0.0.1", URI(local).port).apply { setSoLinger(true, 0) }.close()
            // Past the proxy's refresh throttle, so the request polls upstream again.
            Thread.sleep(1500)
            // This request makes the proxy poll upstream a second time, which adds seg12.
            val body = OkHttpClient().newCall(Request.Builder().url(local).build()).execute().use { it.body!!.string() }
            assertTrue(body.contains("#EXT-X-PLAYLIST-TYPE:EVENT\n"))
            assertTrue(body.contains("#EXT-X-MEDIA-SEQUENCE:10\n"))
            assertEquals(
                (10..12).map { upstream.url("/live/seg$it.ts") },
                body.lines().filter { it.startsWith("http") },
            )
            assertEquals(12.0, proxy.accumulatedDurationSec, 0.001)
        } finally {
            proxy.release()
            scope.cancel()
            upstream.stop(0)
        }
    }
}
