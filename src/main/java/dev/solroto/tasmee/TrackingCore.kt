package dev.solroto.tasmee

/**
 * The whole listen loop as one state machine over inputs (a position report, an RMS level).
 *
 * The within-surah drift detector and the ayah-end auto-advance tracker composed behind a single narrow entry —
 * each input drives every attached machine — with their side effects (alert, return line, scroll, auto-advance,
 * audit log) arriving through the [Screen] callbacks.
 */
class TrackingCore(
    private val wordCount: (Int) -> Int,
    private val alertsOn: () -> Boolean,
    private val alertSeconds: () -> Int,
    private val autoAdvance: () -> Boolean,
    /** The reading position the core drives — show() draws it, [Screen.advance] moves it on. */
    private val screen: Screen,
    private val total: Int = 6236,
) {
    /** The last reported position (ordinal * 1000 + word), to spot position changes. */
    private var lastPos: Long = -1
    private var movesAtLastReport = 0

    /**
     * [alertSeconds] is read live and folded to 0 while alerts are [alertsOn]-off.
     */
    private val drift = DriftTracker(wordCount, { if (alertsOn()) alertSeconds() * 1000L else 0L }, total)
    private val end = AyahEnd()
    private var raised: DriftTracker.Event.Raise? = null
    /** The return places when the alert rose. */
    private var placesBeforeAlert: List<Int> = emptyList()
    private var raisedAt = -1
    private var lineBeforeAlert: Int? = null

    /**
     * Further ordinals accepted as a return alongside [Screen.returnTo].
     */
    private var returnPlaces: List<Int> = emptyList()

    /** Whether the level fell well below the recent peak since the position last changed. */
    private var quietSinceChange = false

    /** The last 10 levels above the floor; a dip below their peak marks a pause. */
    private val loud = ArrayDeque<Double>()

    val alerting: Boolean get() = drift.alerting

    /** The ayah-end tracker behind auto-advance. */
    val ayahEnd: AyahEnd get() = end

    /** The last [LOG_LINES] audit notes. */
    val log = ArrayDeque<String>()

    /** Audio time since start, advanced 300 ms per level tick in [onLevel]. */
    private var audioMs = 0L
    private var lastPosMs = -1L

    fun start() {
        drift.reset()
        end.reset()
        audioMs = 0
        // Moves made before the session starts never block auto-advance.
        movesAtLastReport = screen.manualMoves
        lineBeforeAlert = null
        placesBeforeAlert = emptyList()
        raised = null
        raisedAt = -1
        // Return places survive a restart only while the screen still holds a return line.
        if (screen.returnTo == null) returnPlaces = emptyList()
        loud.clear()
        quietSinceChange = false; lastPos = -1; lastPosMs = -1
        note("— session —")
    }

    /** The session ending: a pending alert is cleared and the return line from before it restored. */
    fun stop() {
        end.cancel()
        if (drift.alerting) {
            screen.clearAlert()
            screen.markReturn(lineBeforeAlert)
            returnPlaces = if (lineBeforeAlert != null) placesBeforeAlert else emptyList()
            drift.reset(); raised = null; raisedAt = -1
            note("stopped during alert")
        }
    }

    /** A live position report. */
    fun onReport(ordinal: Int, word: Int, locked: Boolean) {
        // Parked places live only alongside a return line; once the screen drops the line, they go
        // too.
        if (screen.returnTo == null) returnPlaces = emptyList()
        // Computed before the position update below, so it describes the gap leading up to this
        // report: a quiet dip, or at least PAUSE_MS of audio time (5 ticks of 300 ms) without a
        // change.
        val pause = quietSinceChange || (lastPosMs >= 0 && audioMs - lastPosMs >= PAUSE_MS)
        // Packs the position into one number, e.g. ordinal 12, word 7 gives 12007; distinct only
        // while word stays below 1000.
        val pos = ordinal * 1000L + word
        if (pos != lastPos) { quietSinceChange = false; lastPos = pos; lastPosMs = audioMs }
        /**
         * The positions accepted as returns: the return line and the parked return places while no alert is up,
         * plus the manual target as a one-shot.
         */
        val accept = buildList {
            if (!drift.alerting) {
                screen.returnTo?.let { add(it) }
                addAll(returnPlaces)
            }
            screen.manualTarget.takeIf { it >= 0 }?.let { add(it) }
        }
        val ev = drift.onPosition(ordinal, word, locked, accept, audioMs, pause)
        // The manual target is a one-shot: cleared after the drift tracker has seen this report at
        // it.
        if (ordinal == screen.manualTarget) screen.manualTarget = -1

        // A trailing "?" marks an unlocked report.
        val tag = "#$ordinal:$word${if (locked) "" else "?"}"
        when (ev) {
            is DriftTracker.Event.Follow -> {
                // Reaching the return line or any parked place ends the return.
                if (ordinal == screen.returnTo || ordinal in returnPlaces) {
                    screen.markReturn(null)
                    returnPlaces = emptyList()
                }
                /** Once auto-next has moved past this ayah, the screen keeps its place. */
                if (feedAyahEnd(ordinal, word)) screen.show(ordinal, word) else note("$tag kept (after auto-next)")
            }
            is DriftTracker.Event.Raise -> {
                /**
                 * A raise says the recitation moved off the ayah, so its end window is dropped.
                 */
                end.cancel()
                end.mute(AyahEnd.ALERT_MUTE_CHUNKS)
                raised = ev; raisedAt = ordinal
                // The return line and places are parked so stop() or a resolve without a return
                // can restore them.
                lineBeforeAlert = screen.returnTo
                placesBeforeAlert = returnPlaces
                returnPlaces = emptyList()
                /**
                 * Only a WRONG_AYAH alert pins its origin, and only when alerts are on.
                 */
                if (ev.kind == DriftTracker.Kind.WRONG_AYAH && alertsOn()) screen.markReturn(ev.origin)
                screen.alert(ev.kind, ev.expected, ev.resumeWord)
                note("$tag raise ${ev.kind} expected=#${ev.expected}")
            }
            is DriftTracker.Event.Resolve -> {
                screen.clearAlert()
                /**
                 * With a return: pin there and accept the expected ayah (for WRONG_AYAH also the one after it)
                 * as returns. Otherwise restore the line from before the alert, unless this report is already
                 * on it or on one of its places.
                 */
                if (ev.returnTo != null) {
                    screen.markReturn(ev.returnTo)
                    // Stays empty if no raise was recorded.
                    val escaped = raised?.let {
                        if (it.kind == DriftTracker.Kind.WRONG_AYAH)
                            listOf(it.expected, next(it.expected))
                        else listOf(it.expected)
                    }.orEmpty()
                    /** This report's ayah and the one that raised are no returns. */
                    returnPlaces = escaped.filter { it != ordinal && it != raisedAt }
                } else {
                    // Restoring is skipped when this report already stands on the old line or one
                    // of its places, since reaching it counts as returning.
                    val line = lineBeforeAlert?.takeIf { it != ordinal && ordinal !in placesBeforeAlert }
                    screen.markReturn(line)
                    returnPlaces = if (line != null) placesBeforeAlert else emptyList()
                }
                // All alert state goes back to its idle values, ready for the next raise.
                lineBeforeAlert = null; placesBeforeAlert = emptyList(); raised = null; raisedAt = -1
                screen.show(ordinal, word)
                /** The resolving report is a position in its own right for the ayah-end tracker. */
                feedAyahEnd(ordinal, word)
                note("$tag resolve${ev.returnTo?.let { " return=#$it" } ?: ""}")
            }
            is DriftTracker.Event.Hold -> note("$tag hold")
        }
    }

    /** The ordinal after [ordinal], wrapping to 0 at [total]. */
    private fun next(ordinal: Int): Int = if (ordinal + 1 >= total) 0 else ordinal + 1

    /** A live level tick; returns the ordinal auto-advanced from, if any. */
    fun onLevel(db: Double): Int? {
        audioMs += AyahEnd.CHUNK_MS
        // Levels at or below -90 dB stay out of the window and never set the quiet flag.
        if (db > AyahEnd.NO_SIGNAL_DB) {
            // The peak is taken before this level joins the window; a level 12 dB or more under it
            // marks a pause, e.g. peak -20 with level -32.
            loud.maxOrNull()?.let { if (it - db >= 12.0) quietSinceChange = true }
            loud.addLast(db)
            // 10 ticks at 300 ms keep roughly the last 3 seconds of levels.
            while (loud.size > 10) loud.removeFirst()
        }
        // Nothing further happens on ticks where the ayah-end tracker reports no end.
        val from = end.onLevel(db) ?: return null
        // The checks run in order and screen.advance moves the screen, so it is called only once
        // every other check has passed.
        val blocked = when {
            !autoAdvance() -> "off"
            drift.alerting -> "alerting"
            /** The user moved the screen since the last report. */
            screen.manualMoves != movesAtLastReport -> "manual move"
            /** The screen refused the advance. */
            !screen.advance(from) -> "screen moved"
            else -> null
        }
        note("auto-next from #$from ${blocked?.let { "skipped: $it" } ?: "done"} — ${end.lastNote}")
        // The ordinal is returned only when the screen actually advanced.
        return if (blocked == null) from else null
    }

    private fun note(s: String) {
        // Stamped with audio time in seconds, e.g. 4500 ms gives "4.5".
        log.addLast("%.1f %s".format(audioMs / 1000.0, s))
        while (log.size > LOG_LINES) log.removeFirst()
    }

    /**
     * Feed one report to the ayah-end tracker. Returns whether the ayah is still in hand, i.e. false once
     * auto-next has moved past it; always true while auto-advance is off.
     */
    private fun feedAyahEnd(ordinal: Int, word: Int): Boolean {
        /**
         * Sync before the feed, so only manual moves after this report block the auto-advance.
         */
        movesAtLastReport = screen.manualMoves
        // Cancelling keeps a stale end window from firing if auto-advance is switched back on.
        if (!autoAdvance()) return end.cancel().let { true }
        return end.onReport(ordinal, word, wordCount(ordinal))
    }

    interface Screen {
        /** The recorded return line, if any. */
        val returnTo: Int?

        /** The line the screen shows right now. */
        val shown: Int

        fun show(ordinal: Int, word: Int)

        fun clearAlert()

        fun alert(kind: DriftTracker.Kind, expected: Int, word: Int)

        fun markReturn(ordinal: Int?)

        fun advance(from: Int): Boolean

        /** Counter of manual screen moves, compared between a report and an auto-advance. */
        val manualMoves: Int

        /** The pending manual-move target, or -1; cleared once a report reaches it. */
        var manualTarget: Int
    }

    companion object {
        /** The audit log is a rolling window, not an archive. */
        const val LOG_LINES = 16

        /** An unchanged position for this long counts as a pause. */
        const val PAUSE_MS = 1_500L
    }
}
