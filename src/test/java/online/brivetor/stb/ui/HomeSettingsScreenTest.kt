/*
 * Drives MainActivity in a television landscape configuration through key presses and checks the
 * German texts on the Home and Settings screens, with no playlist saved.
 */
package online.brivetor.stb.ui

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home and Settings as MainActivity shows them on a first start (no playlist). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeSettingsScreenTest {
    /**
     * JUnit creates a new instance for each test, so each test starts its own activity.
     */
    private val controller = startMainActivity()
    private val activity = controller.get()

    // Clears the view model, which stops the web config server on 8080.
    @After fun close() { controller.pause().stop().destroy() }

    private fun texts() = screenTexts(activity)

    @Test
    fun homeShowsTilesAndDisabledHintAndOkOpensSettings() {
        pass()
        // Without a saved M3U URL, Home shows the hint next to the two tiles.
        assertTrue(texts().containsAll(listOf("TV-Player", "Einstellungen", "Bitte zuerst eine gültige M3U-URL in den Einstellungen speichern")))
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER) // focus starts on the settings tile
        assertTrue("IPTV-Quelle, EPG & Archiv" in texts())
    }

    @Test
    fun settingsShowsSectionsAndUrlEditorSavesTypedM3uUrl() {
        pass()
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val sections = listOf("IPTV-Quelle, EPG & Archiv", "Fire-TV & HDMI-CEC Fernbedienung", "Bildformat & Player", "System & Sprache", "◀  Zurück")
        assertTrue(texts().containsAll(sections))
        // Right and then centre open the URL editor, whose buttons the next line checks.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts().containsAll(listOf("Leeren", "Abbrechen", "Speichern")))
        typeText(activity, "http://127.0.0.1:9/list.m3u")
        clickText(activity, "Speichern")
        // After saving, the editor closes and the typed URL appears on the settings screen.
        assertTrue("Speichern" !in texts())
        assertTrue("http://127.0.0.1:9/list.m3u" in texts())
    }
}
