package dev.solroto.tasmee

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The system check, opened from the settings sheet, on a microphone with and without samples. */
@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun microphone(sample: Short, delivers: Boolean) = ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (!delivers) return 0
            audioData.fill(sample, offsetInShorts, offsetInShorts + sizeInShorts)
            Thread.sleep(10)
            return sizeInShorts
        }
    } }

    private fun openProbe() {
        startApp()
        compose.onNodeWithContentDescription("الإعداد").performClick()
        compose.onNodeWithText("فحص النظام").performScrollTo().performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(ProbeActivity::class.java.name, started.component!!.className)
        ActivityScenario.launch<ProbeActivity>(started)
    }

    @Test fun showsWhatTheMicrophoneDelivered() {
        microphone(-16384, delivers = true)
        openProbe()
        compose.until { compose.onAllNodesWithText("الميكروفون يعمل").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("معدّل العيّنات: ١٦٠٠٠ هرتز").assertExists()
        compose.onNodeWithText("أعلى مستوى: -6.0 dB").assertExists()
    }

    @Test fun showsTheErrorWhenTheMicrophoneGivesNothing() {
        microphone(0, delivers = false)
        openProbe()
        compose.until { compose.onAllNodesWithText("لم يُفتح الميكروفون").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("الخطأ: read=0 @ 48000Hz").assertExists()
    }
}
