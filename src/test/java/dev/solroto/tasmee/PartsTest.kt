package dev.solroto.tasmee

import org.junit.Assert.assertEquals
import org.junit.Test

class PartsTest {
    @Test fun pagesStartAtTheirFirstAyah() {
        assertEquals(listOf(1, 1, 2, 604), listOf(0, 6, 7, 6235).map(Parts::page))
    }

    @Test fun labelNamesJuzHizbAndRubWithTheMarkAtARubStart() {
        assertEquals("۞ الجزء ١ · الحزب ١ · الربع ١", Parts.label(0))
        assertEquals("الجزء ١ · الحزب ١ · الربع ١", Parts.label(1))
        val rub13 = QuranPartsData.RUB_STARTS[12]
        assertEquals("۞ الجزء ٢ · الحزب ٢ · الربع ١", Parts.label(rub13))
        assertEquals("الجزء ٣٠ · الحزب ٢ · الربع ٤", Parts.label(6235))
    }
}
