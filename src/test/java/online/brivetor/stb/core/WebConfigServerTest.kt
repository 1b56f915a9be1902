package online.brivetor.stb.core

import java.io.File
import java.io.IOException
import java.net.ServerSocket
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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebConfigServerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun getThenPostJsonAndFormSavesAndCallsBack() {
        val config = ConfigManager(File(tmp.root, "config"), File(tmp.root, "data"))
        val port = ServerSocket(0).use { it.localPort }
        val calls = CopyOnWriteArrayList<Pair<Boolean, Boolean>>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val server = WebConfigServer(config, ChannelRepository(config), EpgManager(config.epgDbFile, config), port) { m3u, epg ->
            calls += m3u to epg
        }
        val client = OkHttpClient()
        val url = "http://127.0.0.1:$port/api/config"
        // Retried only until the server has bound its port.
        fun send(req: Request): String {
            repeat(50) {
                try {
                    return client.newCall(req).execute().use { it.body!!.string() }
                } catch (_: IOException) {
                    Thread.sleep(100)
                }
            }
            error("web config server not reachable")
        }
        try {
            server.start(scope)
            assertEquals(7, JSONObject(send(Request.Builder().url(url).build())).getInt("catchupDays"))

            val json = """{"m3uUrl":" http://h/list.m3u ","catchupDays":3}"""
            send(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build())
            assertEquals("http://h/list.m3u" to 3, config.settings.value.let { it.m3uUrl to it.catchupDays })

            val form = "epgUrl=http%3A%2F%2Fh%2Fepg.xml"
            send(Request.Builder().url(url).post(form.toRequestBody("application/x-www-form-urlencoded".toMediaType())).build())
            assertEquals("http://h/epg.xml", config.settings.value.epgUrl)
            assertEquals(listOf(true to false, true to true), calls)
            assertEquals("http://h/epg.xml", JSONObject(send(Request.Builder().url(url).build())).getString("epgUrl"))
        } finally {
            server.stop()
            scope.cancel()
        }
    }
}
