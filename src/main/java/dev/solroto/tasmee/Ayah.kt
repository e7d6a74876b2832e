package dev.solroto.tasmee

/**
 * One ayah: its spaced words, plus (optionally) each word split into its punctuation parts for
 * display. Without [shown], every word is shown bare.
 */
class Ayah(val surah: Int, val ayah: Int, val words: List<String>, shown: List<Shown>? = null) {
    /** The same words split into their punctuation parts for tidy rendering (display only). */
    val shown: List<Shown> = shown ?: words.map { Shown("", it, "") }

    // Joined once on first use; these are never touched from more than one thread.
    val text: String by lazy(LazyThreadSafetyMode.NONE) { words.joinToString(" ") }

    /** The words in their Tanzil form, space-joined. */
    val tanzil: String by lazy(LazyThreadSafetyMode.NONE) { this.shown.joinToString(" ") { it.tanzil } }

    /** The bare words, space-joined. */
    val plain: String by lazy(LazyThreadSafetyMode.NONE) { this.shown.joinToString(" ") { it.word } }

    /** The glued form of each word, space-joined. */
    val display: String by lazy(LazyThreadSafetyMode.NONE) { this.shown.joinToString(" ") { it.glued } }

    /**
     * Each word's character offset: the lengths of all earlier words (before + word + after, plus
     * one separating space each), plus this word's own `before`.
     */
    val wordStarts: IntArray by lazy(LazyThreadSafetyMode.NONE) {
        var at = 0
        IntArray(this.shown.size) { i ->
            val start = at + this.shown[i].before.length
            at += this.shown[i].before.length + this.shown[i].word.length + this.shown[i].after.length + 1
            start
        }
    }
}
