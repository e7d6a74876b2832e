package dev.solroto.tasmee

/**
 * Reading-direction math for the notification layout.
 */
object Flip {
    /** Order of the two notification buttons for the reading direction. */
    fun notificationOrder(rtl: Boolean): List<Boolean> =
        if (rtl) listOf(true, false) else listOf(false, true)

    /** Whether a key seeks forward, given whether the direction is reversed. */
    fun forward(nextKey: Boolean, reversed: Boolean): Boolean = nextKey != reversed
}
