/*
 * Unit tests of M3uParser.parse, fed from strings and needing no Android runtime. They cover
 * attributes and name, #EXTVLCOPT options, a comma inside a quoted value, and lines or entries
 * that must be skipped.
 */
package com.personal.khata

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {

    private fun parse(text: String) = M3uParser.parse(text.reader().buffered())

    @Test
    fun readsNameAttributesAndUrl() {
        val list = parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="a" tvg-logo="http://l/a.png" group-title="News" http-user-agent="UA/1" http-referrer="http://r/",A News, HD
            http://s/a.m3u8
            """.trimIndent()
        )
        // Only the first unquoted comma ends the attributes, so the name keeps its own ", HD".
        assertEquals(listOf(Channel("A News, HD", "http://s/a.m3u8", "http://l/a.png", "News", "UA/1", "http://r/")), list)
    }

    @Test
    fun vlcOptionsGiveUserAgentAndReferrer() {
        val list = parse("#EXTINF:-1,B\n#EXTVLCOPT:http-user-agent=UA/2\n#EXTVLCOPT:http-referrer=http://ref/\nhttp://s/b")
        assertEquals(Channel("B", "http://s/b", userAgent = "UA/2", referrer = "http://ref/"), list.single())
    }

    @Test
    fun commaInsideQuotedAttributeDoesNotEndThem() {
        // The comma in "x, y" is inside quotes, so the name starts after the comma that follows
        // "G".
        assertEquals("C", parse("#EXTINF:-1 tvg-name=\"x, y\" group-title=\"G\",C\nhttp://s/c").single().name)
    }

    @Test
    fun skipsBlankLinesOtherCommentsAndExtinfWithoutUrl() {
        // "Lost" is replaced by the next #EXTINF before any url, and "Tail" has no url, so only D
        // is kept.
        val list = parse("#EXTM3U\n\n#EXTINF:-1,Lost\n#EXTINF:-1,D\n# a comment\n\nhttp://s/d\n#EXTINF:-1,Tail")
        assertEquals(listOf("D"), list.map { it.name })
        // Options of a skipped entry don't carry over to the next one.
        val next = parse("#EXTINF:-1,E\n#EXTVLCOPT:http-user-agent=UA\n#EXTINF:-1,F\nhttp://s/f")
        assertEquals(Channel("F", "http://s/f"), next.single())
    }
}
