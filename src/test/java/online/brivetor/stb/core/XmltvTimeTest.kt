/*
 * Checks EpgManager.parseXmltvTimestamp on offsets with and without a colon, on input with no
 * offset or seconds, and on bad input. The offset is subtracted to reach UTC, so midnight at +0100
 * at the start of the second epoch day is 86,400 - 3,600 seconds. An invalid month, a different
 * format and a time before the epoch all give 0.
 */
package online.brivetor.stb.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvTimeTest {
    @Test
    fun timestampsWithOffsetsAndMalformedInput() {
        val day = 86_400L
        assertEquals(day - 3600, EpgManager.parseXmltvTimestamp("19700102000000 +0100"))
        assertEquals(day - 5400, EpgManager.parseXmltvTimestamp("19700102000000 +01:30"))
        assertEquals(day + 5 * 3600 + 30, EpgManager.parseXmltvTimestamp("19700102000030 -0500"))
        // The leading space is accepted, and 12 digits with no seconds and no offset are read as
        // UTC.
        assertEquals(day + 600, EpgManager.parseXmltvTimestamp(" 197001020010"))
        assertEquals(0L, EpgManager.parseXmltvTimestamp("19701302000000 +0000"))
        assertEquals(0L, EpgManager.parseXmltvTimestamp("1970-01-02"))
        assertEquals(0L, EpgManager.parseXmltvTimestamp("19690101000000"))
    }
}
