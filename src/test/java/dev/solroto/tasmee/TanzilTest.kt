/*
 * Tests Tanzil's text helpers on a few hand-built ayahs, given as "surah|ayah|text" lines paired
 * with per-ayah word lists.
 */
package dev.solroto.tasmee

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TanzilTest {
    private val bismillah = "بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ"

    @Test fun alignCutsTheBasmalaPairsSignsWithWordsAndCountsMismatches() {
        // 2:1 opens with the basmala carrying an extra shadda. align cuts that prefix into
        // basmala[2], keyed by surah, and keeps the variant; 1:1, which is the basmala itself,
        // gets no entry.
        val text = """
            1|1|$bismillah
            2|1|${bismillah.replaceFirst("ب", "ب\u0651")} الٓمٓ
            2|2|لَا رَيۡبَ ۛ فِيهِ
            9|1|بَرَآءَةٞ مِّنَ
        """.trimIndent()
        val words = listOf(bismillah.split(' '), listOf("الٓمٓ"), listOf("لَا", "رَيۡبَ", "فِيهِ"), listOf("بَرَآءَةٞ"))
        val r = Tanzil.align(text, intArrayOf(1, 2, 2, 9), intArrayOf(1, 1, 2, 1), words)
        assertEquals(bismillah.replaceFirst("ب", "ب\u0651"), r.basmala[2])
        assertNull(r.basmala[1])
        assertEquals(listOf("الٓمٓ"), r.shown[1]!!.map { it.word })
        // The pause sign between the second and third words attaches to the second word as its
        // trailing text.
        assertEquals(" ۛ", r.shown[2]!![1].after)
        // 9:1 has two words in the text but one in the list, so it shows nothing and is the one
        // mismatch.
        assertNull(r.shown[3])
        assertEquals(1, r.mismatched)
    }

    @Test fun splitTakesALeadingRubAndTrailingSignsAndRefusesOtherShapes() {
        val s = Tanzil.split("۞ قَالَ رَبِّ ۖ ۗ")!!
        assertEquals(listOf("۞ ", ""), s.map { it.before })
        assertEquals(listOf("", " ۖ ۗ"), s.map { it.after })
        // Refused: a leading sign other than the rub mark, a rub mark mid-ayah, a double space,
        // and a rub mark with no word.
        for (bad in listOf("ۖ قَالَ", "قَالَ ۞ رَبِّ", "قَالَ  رَبِّ", "۞")) assertNull(bad, Tanzil.split(bad))
    }

    @Test fun unhintDropsSmallMeemOnlyAfterATanween() {
        assertEquals("سَمِيعً\u0627", Tanzil.unhint("سَمِيعً\u06ed\u0627"))
        assertEquals("م\u06e2ن", Tanzil.unhint("م\u06e2ن"))
    }
}
