package dev.solroto.tasmee

/**
 * Tanzil's text, aligned verse by verse to the layout's word lists: each
 * word keeps the pause signs that stand before or after it in the text.
 */
object Tanzil {
    const val FILE = "quran-tanzil.txt"

    /** ۖ..ۜ stop signs plus the rub ۞ and sajda ۩ pause marks. */
    private fun isSign(t: String) = t.length == 1 &&
        (t[0] in '\u06D6'..'\u06DC' || t[0] == '\u06de' || t[0] == '\u06e9')

    class Result(
        /** Per verse: its (leading sign, word, trailing sign) groups, or null when unmatched. */
        val shown: Array<List<Shown>?>,
        /** Per surah: the basmala as Tanzil carries it, for bismillah lines. */
        val basmala: Array<String?>,
        /** Number of verses whose text didn't match their words. */
        val mismatched: Int,
    )

    fun align(
        text: String,
        surahOf: IntArray,
        ayahOf: IntArray,
        words: List<List<String>>,
    ): Result {
        val n = words.size
        val lines = arrayOfNulls<String>(n)
        val index = HashMap<Long, Int>(n * 2)
        for (i in 0 until n) index[key(surahOf[i], ayahOf[i])] = i
        for (raw in text.split('\n')) {
            val line = raw.removeSuffix("\r")
            if (line.isEmpty() || line[0] == '#') continue
            val a = line.indexOf('|'); val b = line.indexOf('|', a + 1)
            if (a <= 0 || b <= a + 1) continue
            val i = index[key(line.substring(0, a).toIntOrNull() ?: continue,
                line.substring(a + 1, b).toIntOrNull() ?: continue)] ?: continue
            lines[i] = line.substring(b + 1)
        }
        val fatiha = lines.getOrNull(0)?.split(' ')
        val shown = arrayOfNulls<List<Shown>>(n)
        val basmala = arrayOfNulls<String>(115)
        var mismatched = 0
        for (i in 0 until n) {
            val surah = surahOf[i]
            var line = lines[i]
            // A surah's first verse starts with the basmala (Al-Fatiha's
            // 1:1 is the basmala itself, At-Tawba has none): cut it off
            // the verse start and keep it as the surah's pre-verse text.
            if (line != null && ayahOf[i] == 1 && surah != 1 && surah != 9) {
                val b = basmalaOf(line, fatiha)
                if (b == null) {
                    line = null
                } else {
                    basmala[surah] = b
                    line = line.substring(b.length + 1)
                }
            }
            val parts = line?.let(::split)
            if (parts == null || !matches(parts, words[i])) mismatched++
            else shown[i] = parts
        }
        return Result(shown, basmala, mismatched)
    }

    private fun key(surah: Int, ayah: Int) = surah.toLong() * 1000 + ayah

    /** The basmala words at the line start, equal to Al-Fatiha's 1:1
     *  (the first word also with a shadda after its first letter);
     *  null when the line doesn't start with them. */
    private fun basmalaOf(line: String, fatiha: List<String>?): String? {
        if (fatiha == null || fatiha.size != 4) return null
        val t = line.split(' ')
        if (t.size < 5) return null
        val bism = fatiha[0]
        if (t[0] != bism && t[0] != "${bism.substring(0, 1)}\u0651${bism.substring(1)}") return null
        if (t[1] != fatiha[1] || t[2] != fatiha[2] || t[3] != fatiha[3]) return null
        return t.subList(0, 4).joinToString(" ")
    }

    /** Group the text into (sign-before, word, sign-after) groups. A
     *  leading ۞ rub goes before the first word; any other sign trails
     *  the word before it. Null when the line doesn't fit that shape. */
    fun split(line: String): List<Shown>? {
        val out = ArrayList<Shown>()
        var lead = ""
        for (t in line.split(' ')) {
            if (t.isEmpty()) return null
            if (isSign(t)) {
                if (t[0] == '\u06de') {
                    if (out.isEmpty() && lead.isEmpty()) lead = "$t " else return null
                } else if (out.isNotEmpty()) {
                    val p = out[out.size - 1]
                    out[out.size - 1] = Shown(p.before, p.word, "${p.after} $t")
                } else return null
            } else out.add(Shown(lead, t, "").also { lead = "" })
        }
        return if (lead.isEmpty() && out.isNotEmpty()) out else null
    }

    private fun matches(parts: List<Shown>, words: List<String>): Boolean {
        if (parts.size != words.size) return false
        // Words compare without the small meem hints that follow a tanween.
        for (j in parts.indices) if (unhint(parts[j].word) != unhint(words[j])) return false
        return true
    }

    /** Canonical form for the alignment: drops the small meem marks
     *  (U+06ED, U+06E2) that follow a tanween (U+064B..U+064D). */
    internal fun unhint(w: String): String {
        if ('\u06ed' !in w && '\u06e2' !in w) return w
        val sb = StringBuilder(w.length)
        for (i in w.indices) {
            val c = w[i]
            if ((c == '\u06ed' || c == '\u06e2') && i > 0 && w[i - 1] in '\u064b'..'\u064d') continue
            sb.append(c)
        }
        return sb.toString()
    }
}
