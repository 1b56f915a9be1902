/*
 * Drives MainActivity end to end under Robolectric on a TV-sized landscape screen, with settings
 * that point the playlist and EPG at a small HTTP server on 127.0.0.1. The start helper wipes the
 * files dir and writes settings.json before the activity is built, so the app reads these URLs at
 * launch. Each test sends remote keys through the activity, then polls the semantics tree for
 * visible texts or checks window attributes until they appear. Teardown destroys the activity and
 * then stops the server, so the view model's cleanup runs while the server is still up.
 */
package online.brivetor.stb.ui

import android.view.Display
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import online.brivetor.stb.MainActivity
import online.brivetor.stb.core.LocalHttp
import online.brivetor.stb.core.LocalHttp.url
import online.brivetor.stb.player.ExoPlayerEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager

/** The player as MainActivity shows it, with two channels and a small EPG served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Rounded down to a whole minute, so programme times have zero seconds: 1000000059 gives
     * 1000000020.
     */
    private val now = Instant.now().epochSecond / 60 * 60
    /**
     * Gives XMLTV times such as "20240101120000 +0000", because the zone is fixed to UTC.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
    private fun prog(ch: String, title: String, start: Long, stop: Long) =
        "<programme channel=\"$ch\" start=\"${fmt.format(Instant.ofEpochSecond(start))}\" " +
            "stop=\"${fmt.format(Instant.ofEpochSecond(stop))}\"><title>$title</title></programme>"
    /**
     * Any path other than the two below yields null, and so no bytes. In the EPG, "Morning News"
     * and "Cartoons" run from 10 minutes ago to 50 minutes ahead, so they are current, and "Late
     * Film" follows on c1.
     */
    private val server = LocalHttp.serve { path ->
        when (path) {
            "/list.m3u" -> "#EXTM3U\n#EXTINF:-1 tvg-id=\"c1\",One\nhttp://127.0.0.1:9/one.m3u8\n#EXTINF:-1 tvg-id=\"c2\",Two\nhttp://127.0.0.1:9/two.m3u8\n"
            "/epg.xml" -> "<tv>" + prog("c1", "Morning News", now - 600, now + 3000) +
                prog("c1", "Late Film", now + 3000, now + 6600) + prog("c2", "Cartoons", now - 600, now + 3000) + "</tv>"
            else -> null
        }?.toByteArray()
    }
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    /**
     * Clears the files dir first, so a playlist, EPG or settings left by an earlier test cannot
     * leak into this one.
     */
    private fun start(fpsMode: String = "seamless"): StbViewModel {
        app.filesDir.deleteRecursively()
        System.setProperty("stb.update.baseUrl", "http://127.0.0.1:9/")
        // The settings must exist before the activity starts, because the app reads them when it
        // launches.
        File(app.filesDir, "config/settings.json").apply { parentFile?.mkdirs() }.writeText(
            JSONObject().put("m3uUrl", server.url("/list.m3u")).put("epgUrl", server.url("/epg.xml"))
                .put("fpsAdaptionMode", fpsMode).toString()
        )
        controller = startMainActivity()
        // The activity's own instance.
        return ViewModelProvider(activity)[StbViewModel::class.java]
    }

    // The activity's end clears the view model, which stops the web config server and engines.
    @After fun stop() {
        controller.pause().stop().destroy()
        server.stop(0)
    }

    /**
     * Checks up to 60 times with 0.2 s between checks, about 12 s in all, then makes one last
     * check, so a slow load fails the assert and does not hang.
     */
    private fun until(done: () -> Boolean): Boolean {
        repeat(60) { if (done()) return true; pass(0.2) }
        return done()
    }

    /** Texts on screen after a layout pass, which fills the lazy lists (Robolectric draws no frames). */
    private fun shows(vararg texts: String) = until { screenTexts(activity).containsAll(texts.toList()) }

    @Test
    fun bannerSelectorGuideAndTrackModal() {
        val vm = start()
        // A non-zero lastUpdatedUtc shows the EPG has been loaded, so the banner can have
        // programme titles to show.
        assertTrue(until { vm.epgProgress.value.lastUpdatedUtc > 0 })
        // INFO shows the banner with the current channel, One, and its current programme.
        press(activity, KeyEvent.KEYCODE_INFO)
        assertTrue(shows("One", "Morning News"))
        // BLUE lists both channels.
        press(activity, KeyEvent.KEYCODE_PROG_BLUE)
        assertTrue(shows("One", "Two"))
        // GUIDE shows the current programme of each channel.
        press(activity, KeyEvent.KEYCODE_GUIDE)
        assertTrue(shows("Morning News", "Cartoons"))
        press(activity, KeyEvent.KEYCODE_GUIDE)
        // The expected label is read from the app's own translations, so the check does not depend
        // on the UI language.
        press(activity, KeyEvent.KEYCODE_PROG_RED)
        assertTrue(shows(vm.translations.value["subtitles_off"]!!))
    }

    @Test
    fun fullFpsAdaptionPicks50HzModeAndHomeRestoresDefault() {
        // Both modes keep the current physical size and differ only in refresh rate. Their ids, 50
        // and 60, are what preferredDisplayModeId is later compared to.
        val cur = ShadowDisplay.getDefaultDisplay().mode
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY,
            Display.Mode(50, cur.physicalWidth, cur.physicalHeight, 50f),
            Display.Mode(60, cur.physicalWidth, cur.physicalHeight, 60f),
        )
        // Playback must have a URL before a detected frame rate is handed over.
        val vm = start(fpsMode = "full")
        assertTrue(until { vm.playbackState.value.currentUrl.isNotEmpty() })
        // What the engine calls when it finds the stream's frame rate.
        @Suppress("UNCHECKED_CAST")
        val detected = ExoPlayerEngine::class.java.getDeclaredField("onVideoFpsDetected")
            .apply { isAccessible = true }.get(vm.exoEngine) as (Float) -> Unit
        // At 25 fps the 50 Hz mode is expected, since 50 is a whole multiple of 25 and 60 is not.
        detected(25f)
        assertTrue(until { activity.window.attributes.preferredDisplayModeId == 50 })
        // Back held 3 s goes home.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // 3.2 s goes past the 3 s hold that sends the player home.
        pass(3.2)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // 0 means the window states no preferred mode, so the display goes back to its default.
        assertTrue(until { activity.window.attributes.preferredDisplayModeId == 0 })
        assertEquals(RootView.HOME, vm.rootView.value)
    }
}
