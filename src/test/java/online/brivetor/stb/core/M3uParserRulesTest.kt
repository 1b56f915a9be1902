package online.brivetor.stb.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JVM: the parser's rules need no Android host. */
class M3uParserRulesTest {
    @Test
    fun quotedCommaStaysInGroupAndHeaderGivesCatchupDefaults() {
        val channels = M3uParser.parseContent(
            """
            #EXTM3U catchup="append" catchup-days="3" tvg-shift="5,5"
            #EXTINF:-1 tvg-id="n1" group-title="News, Sports" tvg-shift="0",News One
            http://s/1
            #EXTINF:-1 catchup-days="7" catchup="flussonic",
            #EXTGRP:Kids
            http://s/2
            """.trimIndent(),
        )
        val (one, two) = channels
        assertEquals(listOf("n1", "News One", "News, Sports", "append", 3, 0), listOf(one.id, one.name, one.group, one.catchup, one.catchupDays, one.tvgShiftMinutes))
        // No title: the name falls back to the number, the group comes from #EXTGRP, the header shift applies.
        assertEquals(listOf(2, "Channel 2", "Kids", "flussonic", 7, 330), listOf(two.number, two.name, two.group, two.catchup, two.catchupDays, two.tvgShiftMinutes))
    }
}
