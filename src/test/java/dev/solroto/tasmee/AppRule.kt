package dev.solroto.tasmee

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * Each Robolectric test gets a new application with empty preferences, while the app's objects
 * live on in the sandbox: they are let go of the old preferences, so that attach reads the new.
 */
fun freshApp(prefs: Map<String, Any> = emptyMap()): Context {
    for (o in listOf(Settings, Position, Bookmarks)) {
        o.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }
    val app = ApplicationProvider.getApplicationContext<Application>()
    val edit = app.getSharedPreferences("tasmee", Context.MODE_PRIVATE).edit()
    for ((k, v) in prefs) when (v) {
        is Int -> edit.putInt(k, v)
        is Boolean -> edit.putBoolean(k, v)
        else -> edit.putString(k, v.toString())
    }
    edit.commit()
    Quran.load(app)
    Position.markReturn(null)
    return app
}

/** Starts MainActivity on fresh preferences, as the launcher does. */
fun startApp(prefs: Map<String, Any> = emptyMap()): ActivityScenario<MainActivity> {
    freshApp(prefs)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** A horizontal drag of [dx] px from the node's centre, past the reader's 56 dp threshold. */
fun SemanticsNodeInteraction.drag(dx: Float) = performTouchInput {
    down(center); repeat(4) { moveBy(Offset(dx / 4, 0f)) }; up()
}

/** Waits for [done], running what the app's threads post to the main looper meanwhile. */
fun ComposeTestRule.until(done: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
