package dev.solroto.tasmee

import android.content.Context
import org.json.JSONArray

/**
 * The Quran text, loaded once from the assets: the surah names, ayah counts and each ayah's words
 * from quran.json, paired by [Tanzil.align] with their display form from [Tanzil.FILE]. Ayahs are
 * addressed by ordinal, 0 for 1:1 through [size] - 1 for 114:6.
 */
object Quran {
    private var names: List<String> = emptyList()
    private var counts = IntArray(0)
    /** The ordinal of each surah's first ayah. */
    private var firsts = IntArray(0)
    private var ayahs: Array<Ayah> = emptyArray()
    private var basmalas: Array<String?> = arrayOfNulls(115)

    @Volatile var loaded = false
        private set

    /** How many ayahs found their display form, e.g. "6236/6236". */
    var shownStatus = "—"
        private set

    val size: Int get() = ayahs.size

    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        val chapters = JSONArray(context.assets.open("quran.json").bufferedReader().use { it.readText() })
        val surahOf = ArrayList<Int>(); val ayahOf = ArrayList<Int>(); val words = ArrayList<List<String>>()
        names = List(chapters.length()) { chapters.getJSONObject(it).getString("name") }
        counts = IntArray(chapters.length()) { chapters.getJSONObject(it).getInt("total_verses") }
        firsts = IntArray(chapters.length())
        for (s in 0 until chapters.length()) {
            firsts[s] = words.size
            val verses = chapters.getJSONObject(s).getJSONArray("verses")
            for (a in 0 until verses.length()) {
                surahOf += s + 1; ayahOf += a + 1
                // The layout's words carry no pause marks: a leading ۞ and trailing signs are cut.
                words += verses.getJSONObject(a).getString("text").split(' ').map { w ->
                    w.trimStart('\u06de').trimEnd { it in '\u06d6'..'\u06dc' || it == '\u06e9' }
                }
            }
        }
        val text = context.assets.open(Tanzil.FILE).bufferedReader().use { it.readText() }
        val tanzil = Tanzil.align(text, surahOf.toIntArray(), ayahOf.toIntArray(), words)
        ayahs = Array(words.size) { Ayah(surahOf[it], ayahOf[it], words[it], tanzil.shown[it]) }
        basmalas = tanzil.basmala
        shownStatus = "${words.size - tanzil.mismatched}/${words.size}"
        loaded = true
    }

    /** The ayah at [ordinal], wrapping at both ends as Position does. */
    fun at(ordinal: Int): Ayah = ayahs[((ordinal % size) + size) % size]

    fun ordinalOf(surah: Int, ayah: Int): Int = firsts[surah - 1] + ayah - 1

    fun name(surah: Int): String = names[surah - 1]

    fun ayahCount(surah: Int): Int = counts[surah - 1]

    /** The basmala line above the surah's first ayah; null for surahs 1 and 9. */
    fun basmala(surah: Int): String? = basmalas[surah]

    fun label(a: Ayah): String = "${name(a.surah)} · ${arabicDigits(a.ayah)}"

    fun arabicDigits(n: Int): String = n.toString().map { if (it in '0'..'9') '٠' + (it - '0') else it }.joinToString("")
}
