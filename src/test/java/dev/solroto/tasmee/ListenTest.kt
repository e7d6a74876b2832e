package dev.solroto.tasmee

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Listening, from the button through the served engine page to the highlight and auto-advance. */
@RunWith(RobolectricTestRunner::class)
class ListenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Starts the app with the microphone granted and [read] as its source, taps listen and
     *  returns the engine's WebView once it has loaded its page. */
    private fun listen(read: (Int) -> Int): WebView {
        val scenario = startApp()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(20); return read(sizeInShorts)
            }
        } }
        compose.onNodeWithText("ابدأ التسميع").performClick()
        var web: WebView? = null
        compose.waitUntil(10_000) {
            scenario.onActivity { web = find(it.window.decorView) }
            web?.let { shadowOf(it).lastLoadedUrl } != null
        }
        return web!!
    }

    private fun call(web: WebView, name: String, vararg args: Any) = shadowOf(web).getJavascriptInterface("Native")
        .let { native -> native.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(native, *args) }

    @Test fun listenFollowsTheReportedWordsAndMovesOnAtTheAyahEnd() {
        // A microphone that delivers a chunk of quiet samples every 20 ms.
        val web = listen { it }
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        assertTrue(page.contains("startSession") && page.contains("Native.status('ready'"))

        call(web, "status", "ready", "")
        compose.until { shadowOf(web).lastEvaluatedJavascript.orEmpty().contains("pushPcm") }
        compose.onNodeWithText("إيقاف الاستماع").assertExists()

        call(web, "position", 1, 1, 2, "locked", 0.9)
        compose.until { Position.word.value == 2 }
        val ayah = Quran.at(0)
        val shown = compose.onNodeWithText(ayah.display, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first()
        assertTrue(shown.spanStyles.any { it.item.color == Color(0xFFCC8A00) && it.start == ayah.wordStarts[1] })

        call(web, "position", 1, 1, 4, "locked", 0.9)
        compose.until { Position.ordinal.value == 1 }
        assertEquals(0, Position.word.value)

        compose.onNodeWithText("إيقاف الاستماع").performClick()
        compose.onNodeWithText("ابدأ التسميع").fetchSemanticsNode()
    }

    @Test fun aMicrophoneThatFailsMidSessionShowsAnErrorAndStopsTracking() {
        var reads = 0
        // Two good chunks, then the input is taken away.
        val web = listen { if (++reads > 2) AudioRecord.ERROR_DEAD_OBJECT else it }
        call(web, "status", "ready", "")
        compose.until { compose.onAllNodesWithText("خطأ: الميكروفون توقف عن التسجيل").fetchSemanticsNodes().isNotEmpty() }
        // The session is over, so a later report moves nothing.
        call(web, "position", 1, 1, 2, "locked", 0.9)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, Position.word.value)
    }
}
