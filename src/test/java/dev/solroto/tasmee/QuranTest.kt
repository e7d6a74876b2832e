package dev.solroto.tasmee

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Quran's load from the assets, and the Search over it. */
@RunWith(RobolectricTestRunner::class)
class QuranTest {
    @Before fun load() { freshApp() }

    private fun find(q: String) = Search.find(q).map { Quran.at(it.ordinal).let { a -> "${a.surah}:${a.ayah}" } }

    @Test fun loadsEveryAyahWithItsDisplayFormAndTheBasmalaApart() {
        assertEquals(6236, Quran.size)
        assertEquals("6236/6236", Quran.shownStatus)
        assertEquals(listOf("الفاتحة", "الناس"), listOf(Quran.name(1), Quran.name(114)))
        assertEquals(286, Quran.ayahCount(2))
        assertNull(Quran.basmala(1))
        assertNull(Quran.basmala(9))
        assertEquals(Quran.at(0).text, Quran.basmala(2))
        assertEquals(listOf("الٓمٓ"), Quran.at(Quran.ordinalOf(2, 1)).words)
        assertEquals("114:6", Quran.at(-1).let { "${it.surah}:${it.ayah}" })
        assertEquals(0, Quran.at(6236).let { Quran.ordinalOf(it.surah, it.ayah) })
    }

    @Test fun searchTakesReferencesInBoundsOnly() {
        assertEquals(listOf("2:286"), find("٢:٢٨٦"))
        assertEquals(listOf("2:286"), find("2/286"))
        assertEquals(emptyList<String>(), find("2:287"))
        assertEquals(emptyList<String>(), find("115:1"))
    }

    @Test fun searchTakesASurahNameWithOrWithoutAnAyah() {
        assertEquals(listOf("12:1"), find("يوسف"))
        assertEquals(listOf("12:100"), find("يوسف 100"))
        assertEquals(listOf("12:111"), find("يوسف ٥٠٠"))
    }

    @Test fun searchMatchesTextWhateverItsDiacritics() {
        assertEquals(find("قل هو الله احد"), find("قُلۡ هُوَ ٱللَّهُ أَحَدٌ"))
        assertEquals("112:1", find("قل هو الله احد").first())
    }
}
