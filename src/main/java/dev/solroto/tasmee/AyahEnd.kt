package dev.solroto.tasmee

import kotlin.collections.ArrayDeque
import kotlin.math.max

/**
 * Decides when a reciter has finished an ayah, from the mic audio level alone.
 *
 * The watcher arms when the last word of an ayah is reported, then fires either on a clear drop
 * below the speech level ([Reason.SILENCE]) or after waiting long enough with no voice
 * ([Reason.WAIT]). All time is counted in chunks of [CHUNK_MS].
 */
class AyahEnd {
    enum class Reason { SILENCE, WAIT }

    var arms = 0; private set
    var firesBySilence = 0; private set
    var firesByWait = 0; private set
    var swallowed = 0; private set            // a repeated final for an ordinal that already fired
    var stopsBeforeLastWord = 0; private set
    var noSignalChunks = 0; private set
    var lastNote = "—"; private set

    private var chunksSinceArm = 0
    private var muted = 0                     // chunks left to keep out of the level window
    private var quietRun = 0
    private var shadowRun = 0
    private var voicedBefore = false
    private var voicedNow = false

    /** Recent levels (dB), newest last. */
    private val recent = ArrayDeque<Double>()
    private var armed = -1
    private var ref = Double.NaN
    private var quietest = Double.POSITIVE_INFINITY
    private var voice = Double.NaN
    private var background = Double.POSITIVE_INFINITY
    private val firstChunks = ArrayList<Double>(FIRST_CHUNKS)
    private var firedFrom = -1
    /** Ordinal whose last word is still owed, or -1 for none. */
    private var shadow = -1
    private var shadowRef = Double.NaN

    /**
     * A word report. Arms the watcher when [word] reaches the end of the ayah, disarms it otherwise.
     * Returns false when the report is a repeat of an ayah whose end already fired.
     */
    fun onReport(ordinal: Int, word: Int, wordCount: Int): Boolean {
        // All words are reported once word reaches wordCount. A wordCount of 0 never arms.
        val atLast = wordCount > 0 && word >= wordCount
        shadow = -1
        // Reaching the next-to-last word of an ayah of at least two words starts a shadow watch,
        // which idle chunks use to spot a stop before the last word.
        if (!atLast && wordCount >= 2 && word == wordCount - 1) {
            shadow = ordinal
            shadowRef = speechLevel()
            shadowRun = 0
        }
        if (firedFrom >= 0) {
            // Every repeated final for the ayah that just fired is swallowed. Any other report
            // clears firedFrom.
            if (ordinal == firedFrom && atLast) {
                swallowed++
                return false
            }
            firedFrom = -1
        }
        if (!atLast) {
            disarm()
            return true
        }
        // A repeated final for the armed ayah keeps the current timing rather than restarting it.
        if (armed == ordinal) return true
        armed = ordinal
        chunksSinceArm = 0
        quietRun = 0
        quietest = Double.POSITIVE_INFINITY
        // This is NaN with fewer than MIN_CHUNKS remembered levels, and then only WAIT can fire.
        ref = speechLevel()
        voice = ref
        // An infinite background makes the background test in voicedNow always false.
        background = if (recent.size >= FLOOR_CHUNKS) p70() else Double.POSITIVE_INFINITY
        firstChunks.clear()
        arms++
        lastNote = "armed ${label(ordinal)} ref=${fmt(ref)}"
        return true
    }

    /** One chunk's level. Returns the armed ordinal when its end fires, otherwise null. */
    fun onLevel(db: Double): Int? {
        // Levels at or below -90 dB never enter the window and never count toward SILENCE.
        val live = db > NO_SIGNAL_DB
        if (!live) noSignalChunks++
        val masking = muted > 0
        if (muted > 0) muted--
        // Idle: keep the rolling window filled for the next arm.
        if (armed < 0) {
            if (live && !masking) {
                watchShadow(db)
                remember(db)
            }
            return null
        }
        chunksSinceArm++
        var reason: Reason? = null

        voicedBefore = voicedNow
        voicedNow = false

        if (live) {
            if (db < quietest) quietest = db
            // Refine the voice level from the first chunks after arming.
            if (!ref.isNaN() && firstChunks.size < FIRST_CHUNKS) {
                firstChunks.add(db)
                if (firstChunks.size == FIRST_CHUNKS) {
                    // The median of the first three chunks. For example, a median of -20 raises
                    // ref to at least -29.
                    val cold = firstChunks.sorted()[1]
                    voice = max(voice, cold)
                    ref = max(ref, cold - LOUDEST_MARGIN_DB)
                }
            }
            val r = ref
            if (!r.isNaN()) {
                val drop = r - db
                // A chunk is voiced when it is within 6 dB of voice or at least 12 dB above
                // background.
                voicedNow = voice - db < VOICED_DROP_DB || db - background >= CLEAR_OF_BACKGROUND_DB
                // With ref at -30, one chunk at -48 fires at once, or two chunks in a row at -42.
                quietRun = if (drop >= TWO_CHUNK_DROP_DB) quietRun + 1 else 0
                if (drop >= ONE_CHUNK_DROP_DB || quietRun >= 2) reason = Reason.SILENCE
            }
            // Masked chunks are still judged but are kept out of the window.
            if (!masking) remember(db)
        }
        // Safety net: long enough without voice, or far too long regardless.
        if (reason == null && chunksSinceArm >= MAX_WAIT_CHUNKS &&
            (!voicedNow && !voicedBefore || chunksSinceArm >= SAFETY_CHUNKS)
        ) {
            reason = Reason.WAIT
        }
        if (reason == null) return null
        val from = armed
        when (reason) {
            Reason.SILENCE -> firesBySilence++
            Reason.WAIT -> firesByWait++
        }
        lastNote = "fired ${label(from)} ${reason.name.lowercase()} after ${chunksSinceArm * CHUNK_MS}ms " +
                "ref=${fmt(ref)} min=${fmt(quietest)}"
        // This is set before disarm so a repeated final for this ayah is swallowed.
        firedFrom = from
        disarm()
        return from
    }

    fun cancel() { disarm(); firedFrom = -1; shadow = -1 }

    fun reset() { cancel(); recent.clear(); muted = 0 }

    /** Keeps the next [chunks] levels out of the rolling window. */
    fun mute(chunks: Int) { muted = chunks }

    private fun disarm() {
        armed = -1; chunksSinceArm = 0; quietRun = 0
        ref = Double.NaN; voice = Double.NaN; background = Double.POSITIVE_INFINITY
        firstChunks.clear()
        voicedNow = false; voicedBefore = false
    }

    private fun watchShadow(db: Double) {
        if (shadow < 0 || shadowRef.isNaN()) return
        // Two idle chunks in a row at least 12 dB under the level at the next-to-last word count
        // as a stop.
        shadowRun = if (shadowRef - db >= TWO_CHUNK_DROP_DB) shadowRun + 1 else 0
        if (shadowRun >= 2) {
            stopsBeforeLastWord++
            lastNote = "stopped before last word of ${label(shadow)}"
            shadow = -1
        }
    }

    private fun remember(db: Double) {
        recent.addLast(db)
        while (recent.size > WINDOW) recent.removeFirst()
    }

    private fun speechLevel(): Double {
        if (recent.size < MIN_CHUNKS) return Double.NaN
        // The higher of the 70th percentile and the second-loudest recent level minus 9 dB.
        return max(p70(), wordLevel() - LOUDEST_MARGIN_DB)
    }

    /** Second-loudest of the last four levels. */
    private fun wordLevel(): Double {
        val last = recent.takeLast(4).sortedDescending()
        // Callers guarantee at least MIN_CHUNKS levels, so last is never empty.
        return if (last.size >= 2) last[1] else last.first()
    }

    private fun p70(): Double {
        val sorted = recent.sorted()
        // With 10 levels the index is (9 × 0.7) = 6, the seventh quietest.
        return sorted[((sorted.size - 1) * 0.7).toInt()]
    }

    private fun label(ordinal: Int): String = "#$ordinal"

    private fun fmt(v: Double): String =
        if (!v.isNaN() && !v.isInfinite()) "%.1f".format(v) else "—"

    companion object {
        const val ALERT_MUTE_CHUNKS = 4
        const val CHUNK_MS = 300L
        const val CLEAR_OF_BACKGROUND_DB = 12.0
        const val FIRST_CHUNKS = 3
        const val FLOOR_CHUNKS = 4
        const val LOUDEST_MARGIN_DB = 9.0
        const val MAX_WAIT_CHUNKS = 14
        const val MIN_CHUNKS = 4
        const val NO_SIGNAL_DB = -90.0
        const val ONE_CHUNK_DROP_DB = 18.0
        const val SAFETY_CHUNKS = 34
        const val TWO_CHUNK_DROP_DB = 12.0
        const val VOICED_DROP_DB = 6.0
        const val WINDOW = 10
    }
}
