package dev.solroto.tasmee

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader's jobs, each through MainActivity as it starts. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).assertIsDisplayed()

    @Test fun startsAtTheStoredAyahWithBasmalaLabelAndPage() {
        val scenario = startApp(mapOf("ordinal" to 7, "show_next" to true))
        compose.waitForIdle()
        scenario.onActivity {
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        val service = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(TasmeeService::class.java.name, service.component!!.className)
        shows("البقرة · ١")
        shows("الجزء ١ · الحزب ١ · الربع ١")
        shows("صفحة ٢")
        shows(Quran.basmala(2)!!)
        shows("الٓمٓ")
        shows(Quran.at(8).display)
        assertEquals(Quran.basmala(1), null)
    }

    @Test fun swipesWrapAtBothEnds() {
        startApp()
        compose.onNodeWithText(Quran.at(0).display, useUnmergedTree = true).drag(-300f)
        compose.waitForIdle()
        assertEquals(6235, Position.ordinal.value)
        shows("الناس · ٦")
        compose.onNodeWithText(Quran.at(6235).display, useUnmergedTree = true).drag(300f)
        compose.waitForIdle()
        assertEquals(0, Position.ordinal.value)
        assertEquals(0, ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("tasmee", Context.MODE_PRIVATE).getInt("ordinal", -1))
    }

    @Test fun surahPickerStartsAtAyahOneAndCancelKeepsThePlace() {
        startApp(mapOf("ordinal" to 5))
        compose.onNodeWithText("الفاتحة · ٦").performClick()
        compose.onNodeWithText("١١٢. الإخلاص").performScrollTo().performClick()
        compose.onNodeWithText("إلغاء").performClick()
        assertEquals(5, Position.ordinal.value)
        compose.onNodeWithText("الفاتحة · ٦").performClick()
        compose.onNodeWithText("١١٢. الإخلاص").performScrollTo().performClick()
        compose.onNodeWithText("ابدأ").performClick()
        compose.waitForIdle()
        assertEquals(Quran.ordinalOf(112, 1), Position.ordinal.value)
        shows("الإخلاص · ١")
    }

    @Test fun searchFindsReferencesNamesAndTextAndSaysWhenNothingMatches() {
        startApp()
        compose.onNodeWithContentDescription("بحث").performClick()
        shows("اكتب بدون تشكيل، فالبحث يتجاهله")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("٢:٢٥٥")
        shows("١ نتيجة")
        field.performTextReplacement("يوسف ١٠٠")
        shows("يوسف · ١٠٠")
        field.performTextReplacement("قل هو الله احد")
        compose.onNodeWithText("الإخلاص · ١", useUnmergedTree = true).performClick()
        compose.waitForIdle()
        assertEquals(Quran.ordinalOf(112, 1), Position.ordinal.value)
        compose.onNodeWithContentDescription("بحث").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("كلمةلاتوجد")
        shows("لا نتائج")
    }

    @Test fun bookmarksToggleListJumpAndClearAfterConfirm() {
        startApp(mapOf("ordinal" to 1))
        compose.onNodeWithContentDescription("وضع علامة").performClick()
        compose.onNodeWithContentDescription("وضع علامة").performClick()
        assertTrue(Bookmarks.all.value.isEmpty())
        compose.onNodeWithContentDescription("وضع علامة").performClick()
        compose.onNodeWithText(Quran.at(1).display, useUnmergedTree = true).drag(300f)
        compose.onNodeWithContentDescription("وضع علامة").performClick()
        assertEquals(listOf(2, 1), Bookmarks.all.value.map { it.ordinal })
        compose.onNodeWithContentDescription("العلامات").performClick()
        compose.onNodeWithText("الفاتحة · ٢", useUnmergedTree = true).performClick()
        compose.waitForIdle()
        assertEquals(1, Position.ordinal.value)
        compose.onNodeWithContentDescription("العلامات").performClick()
        compose.onNodeWithText("مسح الكل").performClick()
        compose.onNodeWithText("إلغاء").performClick()
        assertEquals(2, Bookmarks.all.value.size)
        compose.onNodeWithText("مسح الكل").performClick()
        compose.onNodeWithText("حذف الكل").performClick()
        compose.waitForIdle()
        assertTrue(Bookmarks.all.value.isEmpty())
        shows("لا توجد علامات بعد.\nاستخدم زرّ العلامة من الشاشة.")
    }

    @Test fun longPressCopiesTheAyahWithItsReference() {
        startApp(mapOf("ordinal" to 1))
        compose.onNodeWithText(Quran.at(1).display, useUnmergedTree = true).performTouchInput { longClick() }
        compose.waitForIdle()
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("\uFD3F${Quran.at(1).tanzil}\uFD3E [الفاتحة: ٢]", clip.getItemAt(0).text)
    }

    @Test fun aSettingPersistsAndTakesEffect() {
        startApp()
        compose.onNodeWithContentDescription("الإعداد").performClick()
        // The sheet's first switch: إظهار جزء من الآية التالية.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("تم").performClick()
        shows(Quran.at(1).display)
        assertTrue(ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("tasmee", Context.MODE_PRIVATE).getBoolean("show_next", false))
    }

    @Test fun aboutSheetOpensFromTheSettings() {
        startApp()
        compose.onNodeWithContentDescription("الإعداد").performClick()
        compose.onNodeWithText("حول التطبيق والمحرّك").performScrollTo().performClick()
        shows("نص المصحف")
    }
}
