package online.brivetor.stb.player

import android.graphics.SurfaceTexture
import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import online.brivetor.stb.core.StbSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MpvPlayerEngineTest {
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun playsPausesAndStopsThroughMpv() {
        // Built as StbViewModel builds it, with the default settings.
        val s = StbSettings()
        val fps = mutableListOf<Float>()
        var archiveEnds = 0
        val engine = MpvPlayerEngine(
            context = RuntimeEnvironment.getApplication(),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            initialBufferProfile = s.bufferProfile,
            initialAspectMode = s.aspectMode,
            initialHdmiPassthrough = s.hdmiPassthrough,
            initialLiveStreamPrebuffer = s.liveStreamPrebuffer,
            onArchivePlaybackEnded = { archiveEnds++ },
            onVideoFpsDetected = { fps += it },
        )
        engine.attachSurface(Surface(SurfaceTexture(0)), 1920, 1080)

        val url = "http://127.0.0.1:1/live/1.ts"
        engine.playLive(url)
        assertEquals(url, engine.state.value.currentUrl)
        // Only mpv's playback-restart after loadfile ends the buffering that playLive starts.
        waitFor("loadfile reached mpv") { !engine.state.value.buffering }

        engine.togglePause()
        assertTrue(engine.state.value.paused)
        engine.togglePause()
        waitFor("resumed") { !engine.state.value.paused }

        // A host pause stops mpv in the middle of an archive, which is not the archive's end.
        engine.playArchive("http://127.0.0.1:1/archive/1.ts", 1000, 4600, 0, null)
        waitFor("archive loaded") { !engine.state.value.buffering }
        engine.onLifecyclePause()
        Thread.sleep(1000)
        assertEquals(0, archiveEnds)
        engine.onLifecycleResume()

        engine.stop()
        // Pause reports still queued on the mpv thread may pass through before the state settles.
        waitFor("stopped") { engine.state.value == PlayerPlaybackState() }
        assertEquals(listOf(0f), fps)
        engine.release()
    }
}
