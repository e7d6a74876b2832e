package dev.solroto.tasmee

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's memory of where "you" are in the Quran, persisted in shared
 * preferences. This object only stores, never judges.
 */
object Position {

    private const val PREFS = "tasmee"
    private const val KEY   = "ordinal"

    private var prefs: SharedPreferences? = null

    private val _ordinal = MutableStateFlow(0)
    val ordinal: StateFlow<Int> = _ordinal.asStateFlow()

    /**
     * Position within the current ayah, as reported by [track]. Reset to 0 by
     * [set] and [advanceFrom].
     */
    private val _word = MutableStateFlow(0)
    val word: StateFlow<Int> = _word.asStateFlow()

    val current: Ayah get() = Quran.at(_ordinal.value)

    /** Where [goBack] returns to; cleared once used. */
    private val _returnTo = MutableStateFlow<Int?>(null)
    val returnTo: StateFlow<Int?> = _returnTo.asStateFlow()

    @Volatile
    var manualTarget = -1      // ordinal of the last manual reposition

    /**
     * Bumped even when the target is unchanged, so a repeated move to the same ayah still shows.
     */
    @Volatile
    var manualMoves = 0        // bumped on each manual reposition
        private set

    fun attach(context: Context) {
        // Only the first call reads the stored ordinal; later calls are ignored.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _ordinal.value = p.getInt(KEY, 0)
    }

    /**
     * Manual reposition: moves the anchor, starting from the beginning of the
     * ayah, and records it as the manual target.
     */
    fun set(ordinal: Int) {
        _word.value = 0
        move(ordinal)
        // Read after move, so this is the wrapped value, or the unchanged one when move returned
        // early.
        manualTarget = _ordinal.value
        manualMoves++
    }

    /** Wrap into range, persist, and store. Single guarded write used by set/next/prev/track. */
    private fun move(ordinal: Int) {
        if (!Quran.loaded) return
        val n = Quran.size
        // Double modulo wraps both ways. Example with n = 10: -1 gives 9 and 10 gives 0.
        val wrapped = ((ordinal % n) + n) % n
        // An unchanged value skips the preferences write.
        if (wrapped == _ordinal.value) return
        _ordinal.value = wrapped
        // Before attach, prefs is null and only the in-memory value changes.
        prefs?.edit()?.putInt(KEY, wrapped)?.apply()
    }

    /** Move tracking to follow the reciter. */
    fun track(surah: Int, ayah: Int, word: Int) {
        if (!Quran.loaded) return
        move(Quran.ordinalOf(surah, ayah))
        // Set even when move made no change, so progress within the same ayah still updates.
        _word.value = word.coerceAtLeast(0)
    }

    /**
     * Moves one ayah forward, but only if the anchor is still [from], so a
     * position changed in the meantime is not overwritten. Returns whether it
     * moved.
     */
    fun advanceFrom(from: Int): Boolean {
        // Compare-then-advance: a stale caller cannot skip past a newer position.
        if (!Quran.loaded || _ordinal.value != from) return false
        move(from + 1)
        _word.value = 0
        return true
    }

    /** Declare where [goBack] should return to (null = nowhere). */
    fun markReturn(ordinal: Int?) { _returnTo.value = ordinal }

    /** Return to the remembered position and clear it. No-op if none. */
    fun goBack() {
        // Goes through set, so returning counts as a manual move.
        _returnTo.value?.let { set(it); _returnTo.value = null }
    }

    /** Jump to an ayah identified by surah and ayah number. */
    fun goTo(surah: Int, ayah: Int) = set(Quran.ordinalOf(surah, ayah))

    /**
     * At either end, move wraps around: next from the last ayah reaches the first, and prev from 0
     * reaches the last.
     */
    fun next() = set(_ordinal.value + 1)
    fun prev() = set(_ordinal.value - 1)
}
