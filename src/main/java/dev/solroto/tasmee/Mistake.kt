/*
 * Keeps the latest drift alert in a state flow that observers collect, and optionally plays a tone
 * and vibrates. A call to raise checks the settings and that the Quran is loaded, counts the alert
 * in Diag, moves Position to the drifted ayah and then publishes a timestamped Alert. Calling
 * clear sets the flow back to null. The ToneGenerator is created lazily on the first beep and kept
 * until release frees it, after which the next beep builds a new one.
 */
package dev.solroto.tasmee

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Raises the visible (and optionally audible / haptic) drift alert and moves
 * the position to where the recitation now is. Observers read [current].
 */
object Mistake {

    /**
     * Not a data class, so every raise gives a new instance that the StateFlow does not treat as
     * equal to the last, and observers fire again even for the same ayah; at is wall-clock
     * milliseconds.
     */
    class Alert(val kind: DriftTracker.Kind, val surah: Int, val ayah: Int, val at: Long)

    private var tone: ToneGenerator? = null

    private val _current = MutableStateFlow<Alert?>(null)
    val current: StateFlow<Alert?> = _current.asStateFlow()

    /**
     * The when has no else branch, so a new Kind value will not compile until it gets a message
     * here.
     */
    fun describe(kind: DriftTracker.Kind) = when (kind) {
        DriftTracker.Kind.LEFT_EARLY  -> "تركتَ الآية قبل إتمامها"
        DriftTracker.Kind.WRONG_AYAH  -> "انتقلتَ إلى غير الآية التالية"
    }

    fun raise(context: Context, kind: DriftTracker.Kind, surah: Int, ayah: Int, word: Int = 0) {
        // Returning here leaves the diagnostics, the position and the current alert untouched.
        if (!Settings.alertEnabled.value || !Quran.loaded) return
        Diag.alertsRaised++
        Diag.lastAlertKind = kind.name
        // Move the tracker so the UI's scroll target follows the drift, then raise.
        Position.track(surah, ayah, word)
        _current.value = Alert(kind, surah, ayah, System.currentTimeMillis())
        if (Settings.alertSound.value) beep()
        if (Settings.alertVibrate.value) buzz(context)
    }

    fun clear() { _current.value = null }

    private fun beep() {
        runCatching {
            // If construction throws, runCatching swallows it and tone stays null, so the next
            // beep tries again.
            if (tone == null) tone = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
            tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 250)
        }
    }

    private fun buzz(context: Context) {
        runCatching {
            // VibratorManager exists from API 31; the return inside the inline runCatching leaves
            // buzz when no vibrator is found.
            val vib = if (Build.VERSION.SDK_INT >= 31) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
            } ?: return
            if (!vib.hasVibrator()) return
            // double-tap pattern
            vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 90, 80, 90), -1))
        }
    }

    fun release() {
        runCatching { tone?.release() }
        tone = null
    }
}
