/*
 * Drives TrackingCore through a fake Screen, with every ayah five words long, auto-advance
 * switched by `auto` and 100 ayahs in all. Recitation reports come in through onReport as ordinal,
 * word and a locked flag. Audio levels come in through onLevel, where -100.0 is a quiet tick; it
 * returns the ordinal it advanced from, or null. The last two tests run DriftTracker and AyahEnd
 * on their own.
 */
package dev.solroto.tasmee

import dev.solroto.tasmee.DriftTracker.Event
import dev.solroto.tasmee.DriftTracker.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** TrackingCore with the DriftTracker and AyahEnd behind it, on ayahs of five words. */
class TrackingTest {
    /**
     * Records what the core asks it to show. advance refuses when `refuse` is set or when `from`
     * is not the shown ayah, which stands for a screen that has moved elsewhere.
     */
    private class Screen : TrackingCore.Screen {
        override var returnTo: Int? = null
        override var shown = -1
        var word = 0
        var alert: Triple<Kind, Int, Int>? = null
        var refuse = false
        override var manualMoves = 0
        override var manualTarget = -1
        override fun show(ordinal: Int, word: Int) { shown = ordinal; this.word = word }
        override fun clearAlert() { alert = null }
        override fun alert(kind: Kind, expected: Int, word: Int) { alert = Triple(kind, expected, word) }
        override fun markReturn(ordinal: Int?) { returnTo = ordinal }
        override fun advance(from: Int): Boolean {
            if (refuse || from != shown) return false
            shown = from + 1; word = 0
            return true
        }
    }

    private val screen = Screen()
    private var auto = true
    /**
     * start() must run before reports count; the tests call it again after each reset case.
     */
    private val core = TrackingCore({ 5 }, { true }, { 3 }, { auto }, screen, total = 100).apply { start() }

    /** Quiet ticks, past AyahEnd's wait or the alert's hold; returns the last tick's advance. */
    private fun ticks(n: Int) = (1..n).map { core.onLevel(-100.0) }.last()

    @Test fun followsRaisesLeftEarlyAndResolvesBackAtTheOrigin() {
        core.onReport(10, 1, true)
        core.onReport(10, 2, true)
        assertEquals(10 to 2, screen.shown to screen.word)
        // A jump to 40 from 10:2 raises LEFT_EARLY with the origin 10 and word 2, and the screen
        // stays on 10.
        core.onReport(40, 1, true)
        assertEquals(Triple(Kind.LEFT_EARLY, 10, 2), screen.alert)
        assertEquals(10, screen.shown)
        // Resuming at the origin clears the alert and follows the new word.
        core.onReport(10, 3, true)
        assertNull(screen.alert)
        assertFalse(core.alerting)
        assertEquals(10 to 3, screen.shown to screen.word)
    }

    @Test fun wrongAyahPinsTheReturnLineInsistingAfterTheHoldMovesThereAndReachingAPlaceEndsIt() {
        // From 10:4, one word short of the end, a landing on 30 is read as WRONG_AYAH: expected 11
        // at word 0, with the return line pinned to 10.
        core.onReport(10, 4, true)
        core.onReport(30, 2, true)
        assertEquals(Triple(Kind.WRONG_AYAH, 11, 0), screen.alert)
        assertEquals(10, screen.returnTo)
        // Within the hold, insisting counts for nothing.
        core.onReport(30, 3, true)
        core.onReport(30, 4, true)
        assertTrue(core.alerting)
        ticks(10)
        // After the hold, insisting on 30 and going on to 31 ends the alert and shows 31, and the
        // return line stays at 10.
        core.onReport(30, 4, true)
        core.onReport(31, 1, true)
        assertFalse(core.alerting)
        assertEquals(31, screen.shown)
        assertEquals(10, screen.returnTo)
        // The expected ayah and the one after it are return places too.
        core.onReport(12, 1, true)
        assertNull(screen.returnTo)
    }

    @Test fun stoppingDuringAnAlertClearsItAndRestoresTheEarlierLine() {
        // An earlier return line of 50 is replaced by 10 during the alert, then restored when
        // tracking stops.
        screen.returnTo = 50
        core.onReport(10, 4, true)
        core.onReport(40, 1, true)
        assertEquals(10, screen.returnTo)
        core.stop()
        assertNull(screen.alert)
        assertFalse(core.alerting)
        assertEquals(50, screen.returnTo)
    }

    @Test fun advancesAtTheAyahEndUnlessSomethingBlocksIt() {
        // At 10:5, the last word, 13 quiet ticks do nothing; the 14th advances from 10 to 11:0.
        core.onReport(10, 5, true)
        assertNull(ticks(13))
        assertEquals(10, core.onLevel(-100.0))
        assertEquals(11 to 0, screen.shown to screen.word)

        val blockers = mapOf<String, () -> Unit>(
            "off" to { auto = false },
            "manual move" to { screen.manualMoves++ },
            "screen moved" to { screen.refuse = true },
        )
        // Each blocker is applied after reaching 20:5. Fourteen quiet ticks then leave the screen
        // on 20, and the last log line must name that reason.
        for ((reason, block) in blockers) {
            auto = true; screen.refuse = false
            core.start()
            core.onReport(20, 5, true)
            block()
            assertNull(ticks(14))
            assertEquals(20, screen.shown)
            assertTrue(core.log.last(), core.log.last().contains("skipped: $reason"))
        }
    }

    @Test fun driftTrackerWithdrawsAQuickCompletionAndNeverRaisesOnUnlockedReadings() {
        val drift = DriftTracker({ 5 }, total = 100)
        drift.onPosition(10, 4, true)
        // 11:1 at 1000 ms follows 10:4, but a landing 500 ms later withdraws that completion, so
        // the raise carries 10 as its origin.
        assertEquals(Event.Follow, drift.onPosition(11, 1, true, nowMs = 1000))
        // A landing elsewhere 500 ms later is judged from the nearly done ayah, not from 11.
        assertEquals(Event.Raise(Kind.WRONG_AYAH, 11, 10, 0), drift.onPosition(25, 1, true, nowMs = 1500))

        drift.reset()
        drift.onPosition(10, 1, true)
        // An unlocked reading far off at 50 is followed without raising.
        assertEquals(Event.Follow, drift.onPosition(50, 1, false))
        assertFalse(drift.alerting)
    }

    @Test fun ayahEndFiresOnADropSwallowsARepeatedFinalAndNotesAStopBeforeTheLastWord() {
        val end = AyahEnd()
        // After four loud ticks, the final word (5 of 5) arms the end. A drop to -40 fires 7 and
        // counts one silence fire, and repeating the same final report is swallowed.
        repeat(4) { assertNull(end.onLevel(-20.0)) }
        assertTrue(end.onReport(7, 5, 5))
        assertEquals(7, end.onLevel(-40.0))
        assertEquals(1, end.firesBySilence)
        assertFalse(end.onReport(7, 5, 5))
        assertEquals(1, end.swallowed)

        // Stopping at word 4 of 5 with quiet ticks counts a stop before the last word and fires no
        // wait.
        end.onReport(8, 4, 5)
        end.onLevel(-40.0)
        end.onLevel(-40.0)
        assertEquals(1, end.stopsBeforeLastWord)
        assertEquals(0, end.firesByWait)
    }
}
