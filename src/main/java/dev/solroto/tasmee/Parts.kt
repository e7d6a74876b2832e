package dev.solroto.tasmee

/**
 * Juz / hizb / rub breakdown (الجزء / الحزب / الربع) of an ordinal in [Quran],
 * using the boundary tables in [QuranPartsData].
 *
 * Hierarchy:
 *   1 juz   = 2 hizb
 *   1 hizb  = 4 rub
 */
object Parts {

    class Where(
        val juz: Int,
        val hizb: Int,         // absolute
        val hizbInJuz: Int,    // 1..2
        val rubInHizb: Int,    // 1..4
        val rub: Int,          // absolute
        val startsRub: Boolean // ordinal is the first ayah of its rub
    )

    private val starts = QuranPartsData.RUB_STARTS
    private val pages  = QuranPartsData.PAGE_STARTS

    /** Largest index where `list[i] <= ordinal` (0 if none). Lists must be
     *  sorted ascending. */
    private fun floorIndex(list: IntArray, ordinal: Int): Int {
        var lo = 0
        // An empty list, or an ordinal below list[0], leaves lo at 0.
        var hi = list.size - 1
        while (lo < hi) {
            // Rounds mid up, so `lo = mid` always moves forward. ushr keeps a large sum from going
            // negative.
            val mid = (lo + hi + 1) ushr 1
            if (list[mid] <= ordinal) lo = mid else hi = mid - 1
        }
        return lo
    }

    /** 1-based page number for the given ordinal. */
    fun page(ordinal: Int): Int = floorIndex(pages, ordinal) + 1

    /** The rub the given ordinal belongs to. */
    fun at(ordinal: Int): Where {
        val rubIdx    = floorIndex(starts, ordinal)
        val rub       = rubIdx + 1
        // Example: rub 13 gives hizb 4, juz 2, hizbInJuz 2, rubInHizb 1 (4 rub per hizb, 8 per
        // juz).
        val hizb      = (rub - 1) / 4 + 1
        val juz       = (rub - 1) / 8 + 1
        // True only when the ordinal is exactly the rub boundary.
        val startsRub = starts[rubIdx] == ordinal
        return Where(
            juz        = juz,
            hizb       = hizb,
            hizbInJuz  = if (hizb % 2 == 1) 1 else 2,
            rubInHizb  = ((rub - 1) % 4) + 1,
            rub        = rub,
            startsRub  = startsRub,
        )
    }

    /** Arabic label like "الجزء ١٥ · الحزب ٢ · الربع ٣". "۞" prefix when starting a rub. */
    fun label(ordinal: Int): String {
        val p = at(ordinal)
        val body = "الجزء ${Quran.arabicDigits(p.juz)} · " +
                "الحزب ${Quran.arabicDigits(p.hizbInJuz)} · " +
                "الربع ${Quran.arabicDigits(p.rubInHizb)}"
        return if (p.startsRub) "۞ $body" else body
    }
}
