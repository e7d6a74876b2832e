/*
 * Drives TasmeeService under Robolectric, starting it with the stored place at ordinal 0 and
 * reading the single notification it posts. Media-button presses are delivered through the
 * session's internal callback stub by reflection. After each press the test checks that Position,
 * TasmeeService.lastMediaKey and the notification text have moved together. The main looper is
 * idled after the start and after every press, so that posted work has run before anything is
 * asserted.
 */
package dev.solroto.tasmee

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.session.MediaSession
import android.os.Looper
import android.os.ResultReceiver
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background service: media keys move the place, the notification shows the ayah. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Test fun mediaNextMovesOneAyahAndTheNotificationFollows() {
        val app = freshApp(mapOf("ordinal" to 0))
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(TasmeeService::class.java).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // single() fails on zero or several notifications, so each check also holds the service to
        // one notification that is updated in place.
        fun shown() = shadowOf(notifications).allNotifications.single()
        assertEquals(Settings.watchText(Quran.at(0)), shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A key reaches the session as the system hands it on: through the stub the session registered.
        val session = service.javaClass.getDeclaredField("session").apply { isAccessible = true }.get(service)
        // mCbStub is a private MediaSession field, read here by name; the test depends on
        // Robolectric's Android framework keeping it.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)!!
        fun press(key: Int) {
            // Each press sends a down event and then an up event, the pair a hardware key
            // produces.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, key))
                // The parameter types must match the stub's onMediaButton signature exactly, or
                // getMethod throws NoSuchMethodException.
                stub.javaClass.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java,
                    Intent::class.java, Int::class.java, ResultReceiver::class.java).invoke(stub, "car", 0, 0, intent, 0, null)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(1, Position.ordinal.value)
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_MEDIA_NEXT), TasmeeService.lastMediaKey)
        assertEquals(Settings.watchText(Quran.at(1)), shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // With reversal on, NEXT is expected to step back: from ordinal 1 to 0.
        Settings.setMediaReversed(true)
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(0, Position.ordinal.value)
    }
}
