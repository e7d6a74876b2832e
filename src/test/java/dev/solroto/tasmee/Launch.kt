package dev.solroto.tasmee

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the app's start in its host, Robolectric (bash tools/run.sh start). Creates
 * MainActivity as Android does, waits for the Quran and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitUntil(60_000) { Quran.loaded }
        compose.waitForIdle()
        val texts = SemanticsMatcher("shows text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config
        }
        for (node in compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()) {
            val shown = node.config.getOrElse(SemanticsProperties.Text) { emptyList() } +
                node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
            shown.forEach { println(it) }
        }
    }
}
