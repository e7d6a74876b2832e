package dev.solroto.tasmee

/**
 * DriftTracker — decides what to do when the mic hears a quran position that doesn't
 * fit the user's recitation.
 *
 * Invariant: `last` is the position we believe the user is reciting.
 * While an alert is raised, `last` is never touched — `drift` is just an observation
 * being weighed, not a belief. Only [finish] moves `last` again once the alert resolves.
 */
class DriftTracker(
    /** Word count of an ayah, 0 if unknown. Supplied by the app; keeps this testable. */
    private val wordCount: (Int) -> Int,
    /** Current alert delay (ms), read live on every reading. */
    private val holdMs: () -> Long = { 0L },
    private val total: Int = 6236,
) {
    enum class Kind { LEFT_EARLY, WRONG_AYAH }

    sealed interface Event {
        data object Follow : Event                          // consistent position
        data object Hold : Event                            // alert raised, still waiting
        /** [resumeWord]: highest word heard in [origin] on LEFT_EARLY; 0 otherwise. */
        data class Raise(val kind: Kind, val expected: Int, val origin: Int, val resumeWord: Int = 0) : Event
        /** Alert resolved: [at] is the real spot. [returnTo] is set when the drift was insisted on. */
        data class Resolve(val at: Int, val returnTo: Int?) : Event
    }

    // CONFIRM: how many readings past the hold delay before an insisted drift is accepted.
    // COMMIT_GAP_MS: how soon after a pending completion a landing elsewhere can still withdraw it.
    companion object {
        const val CONFIRM = 2
        const val COMMIT_GAP_MS = 900L
    }

    // The last accepted position.
    private var last = -1
    // Highest word heard in `last` since it was accepted.
    private var maxWord = 0
    // Alert state (see the invariant in the class doc: `last` is never touched then).
    private var active = false
    private var kind = Kind.WRONG_AYAH
    private var origin = -1
    private var expected = -1
    private var drift = -1
    private var insist = 0
    private var raisedAt = 0L
    // Set after one word-1 reading of the origin that follows the drift; it buys one more reading.
    private var deferred = false
    // The origin of a WRONG_AYAH alert that resolved by insisting; an accepted reading of it
    // restores its progress.
    private var keptAyah = -1
    // Progress in the origin at the moment that alert resolved.
    private var keptMax = 0

    // A word-1 reading of the next ayah after a nearly done one is taken as a completion,
    // kept pending so a quick landing elsewhere can withdraw it.
    private var pendingFrom = -1     // -1: nothing pending
    private var pendingMaxWord = 0   // the progress before the completion step, for the withdrawal
    private var pendingAt = 0L
    private var pendingAfterPause = true

    val alerting: Boolean get() = active

    /** Forget positions, pending completions and any alert. */
    fun reset() { last = -1; maxWord = 0; pendingFrom = -1; pendingAfterPause = true; keptAyah = -1; clearAlert() }

    /**
     * [afterPause]: whether this reading comes after a pause in the recitation.
     */
    fun onPosition(
        at: Int, word: Int, locked: Boolean, accepted: Collection<Int> = emptyList(),
        nowMs: Long = 0L, afterPause: Boolean = true,
    ): Event {
        if (active) return whileAlerting(at, word, locked, accepted, nowMs)
        // Read keptAyah and keptMax before baseline, because baseline clears keptAyah. Example:
        // keptMax 5 and an accepted word-2 reading of that ayah give maxWord 5, not 2.
        if (last < 0 || at in accepted) {               // first anchor, or an accepted reading — never a drift
            val kept = at == keptAyah
            val keepMax = keptMax
            baseline(at, word)
            if (kept) maxWord = maxOf(keepMax, word)
            return Event.Follow
        }
        // Any locked reading ends the pending completion. Coming back to the earlier ayah restores
        // its progress. A landing elsewhere within 900 ms withdraws the completion unless it is
        // just the next step after a completion heard without a pause.
        if (pendingFrom >= 0 && locked) {
            val p = pendingFrom; pendingFrom = -1
            if (at == p) { last = p; maxWord = maxOf(pendingMaxWord, word); return Event.Follow }
            if (at != last && nowMs - pendingAt < COMMIT_GAP_MS && (pendingAfterPause || at != next(last))) {
                last = p; maxWord = pendingMaxWord       // withdrawn: judge this landing from the earlier ayah
            }
        }
        if (at == last) {
            if (word > maxWord) maxWord = word
            return Event.Follow
        }
        // An unlocked reading rebaselines instead of raising, so a bad position cannot start an
        // alert.
        if (!locked) return baseline(at, word)           // noisy/unknown — never get stuck
        val nearDone = nearlyDone(last)
        // Done + word 1 of the following ayah: accept it, but keep the completion pending.
        if (nearDone && at == next(last) && word == 1) {
            val p = last
            val keep = maxWord
            baseline(at, word)
            pendingFrom = p; pendingMaxWord = keep; pendingAt = nowMs
            pendingAfterPause = afterPause
            return Event.Follow
        }
        val kind = when {
            !nearDone -> Kind.LEFT_EARLY
            // This returns from onPosition, so no alert state is set for a plain completion.
            at == next(last) -> return baseline(at, word)   // plain completion — never a drift
            else -> Kind.WRONG_AYAH
        }
        // A nearly done origin expects the next ayah, and an unfinished one expects itself.
        // Clearing keptAyah means only the latest insisted alert can restore progress.
        this.kind = kind; origin = last; expected = if (nearDone) next(last) else last
        drift = at; raisedAt = nowMs; insist = 0; keptAyah = -1
        active = true
        return Event.Raise(kind, expected, origin, if (kind == Kind.LEFT_EARLY) maxWord else 0)
    }

    private fun whileAlerting(at: Int, word: Int, locked: Boolean, accepted: Collection<Int>, now: Long): Event {
        if (at in accepted) return finish(at, word, insisted = false)
        if (!locked) return Event.Hold
        // Word 1 of the origin right after the drift is held back once before it resolves.
        if (!deferred && word == 1 && at == origin && at == next(drift)) { deferred = true; return Event.Hold }
        deferred = false
        // A WRONG_AYAH alert also resolves one ayah past the expected one, in case the user
        // already moved on.
        val resolves = at != drift && (at == origin || at == expected || (kind == Kind.WRONG_AYAH && at == next(expected)))
        if (resolves) return finish(at, word, insisted = false)
        // Once the hold delay has passed, count readings that stay on or step past the drift;
        // any other reading restarts the count.
        val sequential = at == drift || at == next(drift)
        drift = at
        // The count stays at zero until holdMs has passed since the raise. After that, with
        // CONFIRM 2, two sequential readings in a row accept the drift.
        insist = if (now - raisedAt >= holdMs()) (if (sequential) insist + 1 else 1) else 0
        return if (insist >= CONFIRM) finish(at, word, insisted = true) else Event.Hold
    }

    private fun finish(at: Int, word: Int, insisted: Boolean): Event {
        val snapBack = if (insisted) origin else null
        // Only an insisted WRONG_AYAH keeps the origin, so a later accepted reading of it restores
        // its progress. maxWord has not changed during the alert, so it is still the origin's
        // progress.
        val kept = if (insisted && kind == Kind.WRONG_AYAH) origin else -1
        val keep = maxWord
        clearAlert()
        last = at; maxWord = word; keptAyah = kept; keptMax = keep
        return Event.Resolve(at, snapBack)
    }

    private fun baseline(at: Int, word: Int): Event { last = at; maxWord = word; pendingFrom = -1; keptAyah = -1; return Event.Follow }

    private fun clearAlert() { pendingFrom = -1; deferred = false; active = false; origin = -1; expected = -1; drift = -1; raisedAt = 0; insist = 0 }

    // Ordinals wrap, so with total 6236, next(6235) is 0.
    private fun next(ordinal: Int) = if (ordinal + 1 >= total) 0 else ordinal + 1

    /** True once the highest word heard reaches the ayah's second-to-last word. */
    private fun nearlyDone(ordinal: Int): Boolean {
        val words = wordCount(ordinal)
        // With 7 words, maxWord must reach 6. An unknown count (0) is never nearly done, so any
        // drift from it is LEFT_EARLY.
        return words > 0 && maxWord >= words - 1
    }

}
