/*
 * Runs WebConfigServer on a free local port against a real ConfigManager. The first test checks
 * that GET returns the settings as JSON and that a POST with JSON or a URL-encoded form saves them
 * and calls back. The second test checks that a reset connection, a bad percent escape and a
 * request from another origin leave the server running and the settings unchanged. The server is
 * built lazily and started inside each test on an IO scope. The @After method stops it and cancels
 * that scope.
 */
package online.brivetor.stb.core

import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebConfigServerTest {
    @get:Rule val tmp = TemporaryFolder()

    private val config by lazy { ConfigManager(File(tmp.root, "config"), File(tmp.root, "data")) }
    /**
     * A port the operating system reported free while a socket was briefly opened and closed; the
     * server binds it later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * A thread-safe list, because the save callback may run off the test thread while the test
     * reads it.
     */
    private val calls = CopyOnWriteArrayList<Pair<Boolean, Boolean>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val server by lazy {
        // Each save appends the two flags the server passes to the callback, so the tests can
        // assert the sequence of saves.
        WebConfigServer(config, ChannelRepository(config), EpgManager(config.epgDbFile, config), port) { m3u, epg ->
            calls += m3u to epg
        }
    }
    private val client = OkHttpClient()
    private val url = "http://127.0.0.1:$port/api/config"
    private val form = "application/x-www-form-urlencoded".toMediaType()

    // Retried only until the server has bound its port.
    private fun send(req: Request): String {
        // 50 tries 100 ms apart give the server about five seconds to bind.
        repeat(50) {
            try {
                // The return leaves send at the first reply; an IOException means the port is not
                // open yet.
                return client.newCall(req).execute().use { it.body!!.string() }
            } catch (_: IOException) {
                Thread.sleep(100)
            }
        }
        error("web config server not reachable")
    }

    /**
     * Returns only the status code and does not retry, so it is called only after send has seen
     * the server answer.
     */
    private fun code(req: Request.Builder) = client.newCall(req.build()).execute().use { it.code }

    @After fun stop() {
        server.stop()
        scope.cancel()
    }

    @Test
    fun getThenPostJsonAndFormSavesAndCallsBack() {
        server.start(scope)
        // 7 catch-up days, read before any save.
        assertEquals(7, JSONObject(send(Request.Builder().url(url).build())).getInt("catchupDays"))

        val json = """{"m3uUrl":" http://h/list.m3u ","catchupDays":3}"""
        send(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build())
        // The JSON save trims the URL and takes the number as sent.
        assertEquals("http://h/list.m3u" to 3, config.settings.value.let { it.m3uUrl to it.catchupDays })

        send(Request.Builder().url(url).post("epgUrl=http%3A%2F%2Fh%2Fepg.xml".toRequestBody(form)).build())
        assertEquals("http://h/epg.xml", config.settings.value.epgUrl)
        // One callback per POST: the JSON save reported (true, false) and the form save of the EPG
        // URL reported (true, true).
        assertEquals(listOf(true to false, true to true), calls)
        assertEquals("http://h/epg.xml", JSONObject(send(Request.Builder().url(url).build())).getString("epgUrl"))
    }

    @Test
    fun dropsBadEscapesAndOtherSitesAndKeepsServing() {
        server.start(scope)
        send(Request.Builder().url(url).build())
        // A client that resets its connection before sending anything.
        Socket("127.0.0.1", port).apply { setSoLinger(true, 0) }.close()
        // %zz is not a valid escape, so the form is rejected with 400.
        assertEquals(400, code(Request.Builder().url(url).post("m3uUrl=%zz".toRequestBody(form))))
        val fromOtherSite = Request.Builder().url(url).header("Origin", "http://other.example")
            .post("m3uUrl=http%3A%2F%2Fother%2Flist.m3u".toRequestBody(form))
        // A foreign Origin header gets 403, and its URL is not saved, as the later m3uUrl check
        // shows.
        assertEquals(403, code(fromOtherSite))
        // The page's own origin is the server's host and port.
        val fromPage = Request.Builder().url(url).header("Origin", "http://127.0.0.1:$port")
            .post("m3uUrl=http%3A%2F%2Fh%2Flist.m3u".toRequestBody(form))
        assertEquals(200, code(fromPage))
        assertEquals("http://h/list.m3u", config.settings.value.m3uUrl)
        // Only the accepted POST from the page's own origin saved anything, so the list holds one
        // callback.
        assertEquals(listOf(true to false), calls)
    }
}
