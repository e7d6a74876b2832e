package dev.solroto.tasmee

/**
 * One rendered word of the display text, with the text before and after it.
 * For display, spaces in the surrounding text become [NBSP].
 */
class Shown(val before: String, val word: String, val after: String) {
    val tanzil get() = before + word + after
    /**
     * Non-breaking spaces keep the surrounding text on the same line as the word when wrapping.
     */
    val beforeShown get() = before.replace(' ', NBSP)
    val afterShown  get() = after.replace(' ', NBSP)
    val glued get() = beforeShown + word + afterShown

    companion object { const val NBSP = '\u00A0' }
}
