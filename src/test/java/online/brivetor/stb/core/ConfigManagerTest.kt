/*
 * Checks that ConfigManager corrects bad settings both when they are saved and when a hand-written
 * settings.json is loaded, and that the last watched channels survive a restart. A second manager
 * on the same directories reads what the first one wrote, but only after load() is called.
 */
package online.brivetor.stb.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun savesAndRestoresSettingsAndLastChannelCleaningBadValues() {
        val configDir = File(tmp.root, "config")
        val dataDir = File(tmp.root, "data")
        val first = ConfigManager(configDir, dataDir)
        // Each value is out of range, and the assertion below shows the result: the URL is
        // trimmed, catchupDays 99 becomes 30, uiScaleLevel -9 becomes -4, the unknown buffer
        // profile becomes normal, and 5000 offset minutes become 720.
        first.updateSettings {
            it.copy(m3uUrl = " http://h/list.m3u ", catchupDays = 99, uiScaleLevel = -9, bufferProfile = "huge",
                playerEngineType = "mpv", language = "ru", epgTimeOffsetMinutes = 5000)
        }
        first.recordWatchedChannel("a", 1)
        first.recordWatchedChannel("b", 2)
        // Flushes the recorded channels so the next manager can read them from disk.
        first.flushLastChannel()

        val again = ConfigManager(configDir, dataDir).apply { load() }
        val s = again.settings.value
        assertEquals(
            listOf<Any>("http://h/list.m3u", 30, -4, "normal", "mpv", "ru", 720),
            listOf(s.m3uUrl, s.catchupDays, s.uiScaleLevel, s.bufferProfile, s.playerEngineType, s.language, s.epgTimeOffsetMinutes),
        )
        // The loaded language is ru, so tr returns the Russian text.
        assertEquals("ПАУЗА", again.tr("paused"))
        // The latest channel, b with number 2, comes first, and the one watched before it, a,
        // follows.
        assertEquals(LastChannelState("b", 2, "a", 1), again.lastChannel.value)

        // Bad values written by hand are dropped on load.
        File(configDir, "settings.json").writeText(
            """{"language":"fr","favorites":["x","","x","y"],"fpsAdaptionMode":"warp","uiScaleLevel":7,"catchupDays":0}""",
        )
        val edited = ConfigManager(configDir, dataDir).apply { load() }.settings.value
        // French falls back to de, the favourites lose the blank and the duplicate while keeping
        // their order, the unknown FPS mode becomes seamless, scale level 7 is clamped to 2, and
        // zero catch-up days become 1.
        assertEquals(
            listOf<Any>("de", listOf("x", "y"), "seamless", 2, 1),
            listOf(edited.language, edited.favorites, edited.fpsAdaptionMode, edited.uiScaleLevel, edited.catchupDays),
        )
    }
}
