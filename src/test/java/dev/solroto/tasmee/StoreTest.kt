/*
 * Checks the rules of the three persisted stores: Position's guarded advance, wrap and single
 * go-back, Settings' clamping and loading, and Bookmarks' de-duplication, ordering and whole-store
 * rejection. Each store is attached to an app from freshApp before use, seeded with raw preference
 * values where a case needs them. Where a store is attached again to an unseeded freshApp(), the
 * test expects it to read back what it wrote before.
 */
package dev.solroto.tasmee

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What Position, Settings and Bookmarks keep, and their rules. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test fun positionAdvancesOnlyFromWhereItStandsWrapsAndGoesBackOnce() {
        // 6235 is the last ordinal of the Quran's 6236 ayahs, so advancing from it must wrap.
        val app = freshApp(mapOf("ordinal" to 6235))
        Position.attach(app)
        // The advance is refused because the place stands at 6235, not 5, and the ordinal stays
        // put.
        assertFalse(Position.advanceFrom(5))
        assertEquals(6235, Position.ordinal.value)
        Position.track(114, 6, 3)
        assertTrue(Position.advanceFrom(6235))
        // Wrapping resets both the ordinal and the word to 0.
        assertEquals(0 to 0, Position.ordinal.value to Position.word.value)

        val moves = Position.manualMoves
        // Going back to a marked place jumps there, clears the mark and counts one manual move.
        Position.markReturn(9)
        Position.goBack()
        assertEquals(9, Position.ordinal.value)
        assertNull(Position.returnTo.value)
        assertEquals(moves + 1, Position.manualMoves)
        // With no mark left, a second goBack changes nothing, and the move count stays the same.
        Position.goBack()
        assertEquals(moves + 1, Position.manualMoves)
    }

    @Test fun settingsClampWhatTheyStore() {
        Settings.attach(freshApp())
        // 5f is clamped to the upper bound 2.2, and 0.1f to the lower bound 0.6.
        Settings.setFontScale(5f); assertEquals(2.2f, Settings.fontScale.value)
        Settings.setFontScale(0.1f); assertEquals(0.6f, Settings.fontScale.value)
        // Alert seconds lie in 3..15, watch words have a floor of 3, and font indices are capped
        // at 2.
        Settings.setAlertSeconds(99); assertEquals(15, Settings.alertSeconds.value)
        Settings.setAlertSeconds(0); assertEquals(3, Settings.alertSeconds.value)
        Settings.setWatchWords(1); assertEquals(3, Settings.watchWords.value)
        Settings.setFont(7); assertEquals(2, Settings.font.value)
    }

    @Test fun settingsPersistAndLoadAnUnknownThemeAsSystem() {
        val app = freshApp()
        Settings.attach(app)
        Settings.setTheme(Theme.DARK)
        Settings.setWatchWords(12)
        Settings.attach(freshApp())
        assertEquals(Theme.DARK, Settings.theme.value)
        assertEquals(12, Settings.watchWords.value)

        // On load an unknown theme name falls back to SYSTEM, and an out-of-range 40 is clamped to
        // 15.
        Settings.attach(freshApp(mapOf("theme" to "SEPIA", "alert_seconds" to 40)))
        assertEquals(Theme.SYSTEM, Settings.theme.value)
        assertEquals(15, Settings.alertSeconds.value)
    }

    @Test fun bookmarksKeepOneMarkPerAyahNewestFirstAcrossRestarts() {
        Bookmarks.attach(freshApp(mapOf("bookmarks" to "[]")))
        // Adding 5 twice keeps a single mark; 7, added last, comes first.
        Bookmarks.add(5)
        Bookmarks.add(5)
        Bookmarks.add(7)
        Bookmarks.attach(freshApp())
        assertEquals(listOf(7, 5), Bookmarks.all.value.map { it.ordinal })
    }

    @Test fun bookmarksDropAMalformedStoreWhole() {
        // One input is truncated JSON; the other has a second entry with no "o". Either one
        // empties the whole list, including the valid first entry.
        for (bad in listOf("[{\"o\":1},{oops", "[{\"o\":1},{\"l\":\"x\"}]")) {
            Bookmarks.attach(freshApp(mapOf("bookmarks" to bad)))
            assertTrue(bad, Bookmarks.all.value.isEmpty())
        }
    }
}
