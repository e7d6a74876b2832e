package dev.solroto.tasmee

/**
 * Ayah search over a diacritic-insensitive normalized index.  Accepts:
 *   - «٢:٢٥٥» / «2:255» — an explicit surah:ayah reference
 *   - «البقرة» / «يوسف 100» — a surah name (with an ayah number if given)
 *   - any Arabic text — matched against every ayah after normalization.
 */
internal object Search {

    // Normalized ayah texts, built lazily on the first free-text search.
    private var normalized: Array<String>? = null
    private fun index(): Array<String> =
        normalized ?: Array(Quran.size) { normalize(Quran.at(it).text) }
            .also { normalized = it }

    // Strips tashkīl, superscript alef, Quranic marks and tatwīl, and folds
    // alef, alef maqṣūra, hamza carriers and tāʾ marbūṭa to base letters.
    fun normalize(s: String): String = buildString(s.length) {
        for (ch in s) when {
            ch in '\u064B'..'\u0655' -> {}               // tashkīl
            ch == '\u0670' -> {}                         // superscript alef
            ch in '\u06D6'..'\u06ED' -> {}               // Quranic stop/sajdah marks
            ch == '\u0640' -> {}                         // tatwīl
            ch == '\u0671' || ch == 'أ' || ch == 'إ' || ch == 'آ' -> append('ا') // alef variants
            ch == 'ى' -> append('ي')                     // alef maqṣūra
            ch == 'ئ' -> append('ي')
            ch == 'ؤ' -> append('و')                     // hamza carriers → base letter
            ch == 'ة' -> append('ه')                     // tāʾ marbūṭa (search-tolerant)
            else -> append(ch)
        }
    }

    class Hit(val ordinal: Int, val ayah: Ayah)

    fun find(query: String, limit: Int = 60): List<Hit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        // 1) surah:ayah reference
        reference(q)?.let { return listOf(it) }

        // 2) Surah name (± ayah number)
        bySurahName(q)?.let { return it }

        // 3) Free-text match over the normalized index.
        val needle = normalize(q)
        if (needle.length < 2) return emptyList()
        val idx = index()
        val out = ArrayList<Hit>()
        for (i in idx.indices) {
            if (idx[i].contains(needle)) {
                out.add(Hit(i, Quran.at(i)))
                if (out.size >= limit) break
            }
        }
        return out
    }

    /** Parses Western or Arabic-Indic digits; null on any other character. */
    private const val AR_DIGITS = "٠١٢٣٤٥٦٧٨٩"
    private fun toInt(s: String): Int? = buildString {
        for (c in s) {
            val a = AR_DIGITS.indexOf(c)
            if (a >= 0) append(a) else if (c.isDigit()) append(c) else return null
        }
    }.toIntOrNull()

    private fun reference(q: String): Hit? {
        val parts = q.split(':', '-', '—', '/', '\\').map { it.trim() }
        if (parts.size != 2) return null
        val s = toInt(parts[0]) ?: return null
        val a = toInt(parts[1]) ?: return null
        if (s !in 1..114 || a !in 1..Quran.ayahCount(s)) return null
        val ord = Quran.ordinalOf(s, a)
        return Hit(ord, Quran.at(ord))
    }

    private fun bySurahName(q: String): List<Hit>? {
        // Trailing number = ayah ("يوسف 100"); otherwise the whole query is the name.
        val tokens = q.split(' ').filter { it.isNotBlank() }
        val ayah = tokens.lastOrNull()?.let { toInt(it) }
        val namePart = if (ayah != null) tokens.dropLast(1).joinToString(" ") else q
        if (namePart.isBlank()) return null
        val n = normalize(namePart)
        val matches = (1..114).filter { normalize(Quran.name(it)).contains(n) }
        if (matches.isEmpty()) return null
        return matches.take(20).map { s ->
            val a = (ayah ?: 1).coerceIn(1, Quran.ayahCount(s))
            val ord = Quran.ordinalOf(s, a)
            Hit(ord, Quran.at(ord))
        }
    }
}
