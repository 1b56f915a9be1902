/*
 * Tests StbViewModel as MainActivity would get it, built by an AndroidViewModelFactory over the
 * test Application. Every build gets a fresh key in a local ViewModelStore, so each call to vm()
 * yields a new instance. Helpers write the playlist, settings and last channel into the app's
 * files dir, and can import an EPG into data/epg.db before the view model starts. Tests send
 * StbAction presses, or call settings and playback methods directly, then pump the main looper
 * until the playback URL or a UI state changes. Clearing the store after each test shuts down what
 * the view model started, including the config server on port 8080.
 */
package online.brivetor.stb.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.EpgManager
import online.brivetor.stb.core.EpgProgramme
import online.brivetor.stb.input.RemoteDiagnosticEvent
import online.brivetor.stb.input.StbAction
import online.brivetor.stb.input.StbAction.*
import online.brivetor.stb.player.ExoPlayerEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The view model as MainActivity gets it, on the app's files dir; streams point at a closed port. */
@RunWith(RobolectricTestRunner::class)
class StbViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ViewModelStore()
    private val now = Instant.now().epochSecond / 60 * 60
    /**
     * Makes keys vm0, vm1 and so on, so a second vm() call in a test builds a new view model and
     * does not return the cached one.
     */
    private var count = 0
    private val one = "http://127.0.0.1:9/one.m3u8"
    private val two = "http://127.0.0.1:9/two.m3u8"

    // Stops the web config server on 8080 and the engines.
    @After fun clear() = store.clear()

    private fun file(name: String, text: String) =
        File(app.filesDir, name).apply { parentFile?.mkdirs(); writeText(text) }

    /**
     * Channels One and Two have catch-up and c3 does not; the c3 stream URL is the one the zap
     * test waits for.
     */
    private fun playlist() = file(
        "data/playlist.m3u8",
        "#EXTM3U\n#EXTINF:-1 tvg-id=\"c1\" catchup=\"default\",One\n$one\n" +
            "#EXTINF:-1 tvg-id=\"c2\" catchup=\"default\",Two\n$two\n" +
            "#EXTINF:-1 tvg-id=\"c3\",Three\nhttp://127.0.0.1:9/three.m3u8\n",
    )

    /** With [withPlaylist] the cached playlist is also the saved M3U URL. */
    private fun vm(withPlaylist: Boolean = true): StbViewModel {
        System.setProperty("stb.update.baseUrl", "http://127.0.0.1:9/")
        // Without a playlist no settings file is written, so the view model starts with no M3U
        // URL.
        if (withPlaylist) file("config/settings.json", JSONObject().put("m3uUrl", "file://${playlist().path}").toString())
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))["vm${count++}", StbViewModel::class.java]
    }

    /** Two archived shows, a live one and a next one on c2, in the app's epg.db before the VM starts. */
    private fun importEpg() {
        // The zone is not part of the pattern, so " +0000" is added by hand to each time.
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
        fun prog(title: String, start: Long, stop: Long) =
            "<programme channel=\"c2\" start=\"${fmt.format(Instant.ofEpochSecond(start))} +0000\" " +
                "stop=\"${fmt.format(Instant.ofEpochSecond(stop))} +0000\"><title>$title</title></programme>"
        // On c2, P1 ran from 3 h to 1.5 h ago and P2 from 1.5 h to 10 min ago. Live runs from 10
        // min ago to 50 min ahead, and Next follows it.
        val xml = file(
            "epg.xml",
            "<tv><channel id=\"c2\"><display-name>Two</display-name></channel>" +
                prog("P1", now - 10800, now - 5400) + prog("P2", now - 5400, now - 600) +
                prog("Live", now - 600, now + 3000) + prog("Next", now + 3000, now + 6600) + "</tv>",
        )
        // Fails the test at once if the import into the app's epg.db does not succeed, before a
        // view model reads it.
        assertTrue(EpgManager(File(app.filesDir, "data/epg.db")).refreshNow(OkHttpClient(), xml.path, 7))
    }

    /** Runs the main looper (10 ms of its clock a step) until [done] or about 4 s. */
    private fun pump(done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * Each action is fully pressed and released before the next, as single remote taps.
     */
    private fun StbViewModel.press(vararg actions: StbAction) = actions.forEach { onActionPressed(it, false); onActionReleased(it) }

    /**
     * Returns the URL even when the prefix never matched, so the caller's assert shows the actual
     * value.
     */
    private fun StbViewModel.waitUrl(prefix: String): String {
        pump { playbackState.value.currentUrl.startsWith(prefix) }
        return playbackState.value.currentUrl
    }

    @Test
    fun startOpensPlayerOnLastChannelWithPlaylistElseHome() {
        // No playlist means HOME. The next vm() is a new instance, so it sees the last-channel
        // file written below.
        assertEquals(RootView.HOME, vm(withPlaylist = false).rootView.value)
        file("data/last_channel.json", """{"lastChannelId":"c2","lastChannelNumber":2}""")
        val v = vm()
        assertEquals(RootView.PLAYER, v.rootView.value)
        assertEquals(two, v.waitUrl(two))
    }

    @Test
    fun remoteKeysRouteOnHomeInPlayerAndInSettings() {
        val v = vm()
        // A short BACK in the player opens the channel selector and does not leave the player.
        v.press(BACK)
        assertEquals(PlayerModule.CHANNEL_SELECTOR, v.playerUi.value.activeModule)
        v.press(GUIDE)
        assertEquals(PlayerModule.TV_GUIDE, v.playerUi.value.activeModule)
        // Back held 3 s in the player goes home.
        v.onActionPressed(BACK, false)
        // Moves the looper clock past the 3 s hold before release, so the long-press branch fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        v.onActionReleased(BACK)
        assertEquals(RootView.HOME, v.rootView.value)
        v.press(RIGHT, SELECT)
        assertEquals(RootView.SETTINGS, v.rootView.value)
        v.press(DOWN, RIGHT)
        // DOWN moves to section 1 and RIGHT moves focus into the item pane, giving [1, 1].
        assertEquals(listOf(1, 1), v.settingsUi.value.let { listOf(it.sectionIndex, it.focusPane) })
        v.press(BACK, BACK)
        assertEquals(RootView.HOME, v.rootView.value)
        v.press(LEFT, SELECT)
        assertEquals(RootView.PLAYER, v.rootView.value)
    }

    @Test
    fun urlEditorSavesM3uAndCheckGivesChannelCountOrError() {
        val v = vm(withPlaylist = false)
        v.goSettings()
        // Item 0 of section 0 opens the virtual keyboard for the M3U URL, and closing it with text
        // saves that text.
        v.activateSettingsItem(0, 0)
        assertEquals("m3u", v.settingsUi.value.vkTarget)
        val url = "file://${playlist().path}"
        v.closeVirtualKeyboard(url)
        assertEquals(url to "", v.settings.value.m3uUrl to v.settingsUi.value.vkTarget)
        // Item 1 checks the saved URL; success ends with the channel count, " (3)" for this
        // playlist.
        v.activateSettingsItem(0, 1)
        pump { v.settingsUi.value.m3uStatusMsg.isNotEmpty() }
        assertTrue(v.settingsUi.value.m3uStatusMsg.endsWith(" (3)"))
        assertEquals(3, v.totalChannelCount.value)

        v.activateSettingsItem(0, 0)
        // A file that does not exist yields a failed status with an error message.
        v.closeVirtualKeyboard("file:///nowhere/list.m3u")
        v.activateSettingsItem(0, 1)
        pump { !v.settingsUi.value.m3uStatusOk }
        assertTrue(v.settingsUi.value.m3uStatusMsg.endsWith(": No channels found in local file"))
    }

    @Test
    fun engineLanguageBufferAndRemoteTestHistory() {
        val v = vm(withPlaylist = false)
        v.goSettings()
        // The assert below shows that item 4 of section 2 set the buffer profile to high and item
        // 0 of section 3 set the language to ru.
        v.activateSettingsItem(2, 4)
        v.activateSettingsItem(3, 0)
        assertEquals("high" to "ru", v.settings.value.let { it.bufferProfile to it.language })
        assertEquals("Ссылка на плейлист M3U", v.translations.value["iptv_m3u_url"])
        // This item switches the engine to mpv, so the next playLive goes through the mpv engine
        // and the exo engine's URL stays empty.
        v.activateSettingsItem(2, 7)
        assertEquals("mpv", v.settings.value.playerEngineType)
        v.playLive(ChannelInfo(id = "x", streamUrl = one))
        assertEquals(one, v.waitUrl(one))
        assertEquals("" to one, v.exoEngine.state.value.currentUrl to v.mpvEngine.state.value.currentUrl)

        v.activateSettingsItem(1, 1)
        assertTrue(v.settingsUi.value.remoteTestOpen)
        // Seven events go in but the history holds 6, with the newest, event 7, first.
        for (i in 1..7) v.emitDiagnostic(RemoteDiagnosticEvent(i, "0x$i", "K$i", "UP"))
        assertEquals(6, v.settingsUi.value.remoteHistory.size)
        assertEquals("0x7 (K7)  →  UP", v.settingsUi.value.remoteHistory.first())
        v.press(BACK)
        assertFalse(v.settingsUi.value.remoteTestOpen)
    }

    @Test
    fun zapNumberEntryPreviousChannelAndBannerNowNext() {
        importEpg()
        val v = vm()
        // No last-channel file here, so playback starts on the first channel.
        assertEquals(one, v.waitUrl(one))
        v.press(DOWN)
        assertEquals(two, v.waitUrl(two))
        // Each zap's banner load runs on its own and is not cancelled by the next one, so each is
        // let land before the next zap.
        pump { v.playerUi.value.zappingEpg.next != null }
        v.press(NUM_3, SELECT)
        assertEquals("http://127.0.0.1:9/three.m3u8", v.waitUrl("http://127.0.0.1:9/three"))
        // c3 has no EPG data, so the banner load for it ends with no next programme.
        pump { v.playerUi.value.zappingEpg.next == null }
        v.press(PREV_CH)
        assertEquals(two, v.waitUrl(two))
        assertTrue(v.playerUi.value.zappingBannerVisible)
        pump { v.playerUi.value.zappingEpg.next != null }
        val epg = v.playerUi.value.zappingEpg
        assertEquals("Live" to "Next", epg.current?.programme?.title to epg.next?.title)
    }

    @Test
    fun overlayAndGridKeysPlayChannelAndArchivedShow() {
        importEpg()
        val v = vm()
        v.waitUrl(one)
        // BLUE opens the overlay on One, and DOWN moves to Two, whose programme list has to load
        // before SELECT.
        v.press(BLUE, DOWN)
        pump { v.overlayUi.value.programmes.isNotEmpty() }
        v.press(SELECT)
        assertEquals(two, v.waitUrl(two))

        v.press(BLUE)
        pump { v.overlayUi.value.programmes.isNotEmpty() }
        // From Live, two steps up reach P1, so SELECT plays the archive URL starting at P1's start
        // time.
        v.press(RIGHT, UP, UP, SELECT)
        assertTrue(v.waitUrl("$two?utc=${now - 10800}&").startsWith("$two?utc=${now - 10800}&"))

        v.press(GUIDE)
        pump { v.gridUi.value.rows.isNotEmpty() }
        // The grid opens focused on the programme on air now.
        assertEquals("Live", v.gridUi.value.focusedProgramme?.title)
        // LEFT moves to the earlier show, P2, which then plays from its archive start.
        v.press(LEFT, SELECT)
        assertTrue(v.waitUrl("$two?utc=${now - 5400}&").startsWith("$two?utc=${now - 5400}&"))
    }

    @Test
    fun archiveUrlAndNextShowAtTheEnd() {
        importEpg()
        val v = vm()
        // Index 1 is channel Two, c2, whose EPG holds P1.
        v.playArchive(v.filteredChannels.value[1], EpgProgramme("c2", now - 10800, now - 5400, "P1"))
        assertTrue(v.waitUrl("$two?utc=${now - 10800}&lutc=").startsWith("$two?utc=${now - 10800}&lutc="))
        assertTrue(v.playbackState.value.isArchiveMode)
        // What the engine calls when the programme has played to its end.
        @Suppress("UNCHECKED_CAST")
        val ended = ExoPlayerEngine::class.java.getDeclaredField("onArchivePlaybackEnded")
            .apply { isAccessible = true }.get(v.exoEngine) as () -> Unit
        // Calls the engine's end-of-programme callback, which moves archive playback on to the
        // next show, P2.
        ended()
        assertTrue(v.waitUrl("$two?utc=${now - 5400}&").startsWith("$two?utc=${now - 5400}&"))
        assertEquals("P2", v.playerUi.value.archiveProgramme?.title)
    }

    @Test
    fun webConfigPostReloadsPlaylist() {
        val v = vm(withPlaylist = false)
        val json = JSONObject().put("m3uUrl", "file://${playlist().path}").toString()
        // Posts the same JSON shape as settings.json to the view model's web config server.
        val req = Request.Builder().url("http://127.0.0.1:8080/api/config")
            .post(json.toRequestBody("application/json".toMediaType())).build()
        // Retried only until the server has bound its port.
        val sent = (1..50).any {
            try { OkHttpClient().newCall(req).execute().use { it.isSuccessful } } catch (_: IOException) { Thread.sleep(100); false }
        }
        assertTrue(sent)
        // The posted M3U URL triggers a reload, and its three channels show in the count.
        pump { v.totalChannelCount.value == 3 }
        assertEquals(3, v.totalChannelCount.value)
    }
}
