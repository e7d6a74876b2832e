package dev.solroto.tasmee

/**
 * Position tables for the structural overlays: RUB_STARTS holds the
 * starting ayah ordinals of the rubʿ divisions, PAGE_STARTS those of
 * the Mushaf pages.  Both tables are currently empty.
 */
internal object QuranPartsData {
    val RUB_STARTS: IntArray = intArrayOf()
    val PAGE_STARTS: IntArray = intArrayOf()
}
