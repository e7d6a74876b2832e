/*
 * Checks whether the microphone delivers audio by opening AudioRecord in mono 16-bit PCM at 16000,
 * 44100 and then 48000 Hz. For each rate it reads samples for about millis and tracks the peak
 * amplitude. The first rate that yields any samples is returned with its peak in dBFS. Each failed
 * step stores a message in lastError and moves on to the next rate, and the last message is
 * reported if no rate works. The call blocks the calling thread for the whole capture.
 */
package dev.solroto.tasmee

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import kotlin.math.log10

/**
 * Opens the raw native `AudioRecord` and captures for a short while to check
 * whether the device microphone delivers audio at all.
 *
 * Tries each sample rate in turn and reports the first one that captures.
 */
object NativeMicTest {

    private val RATES = intArrayOf(16_000, 44_100, 48_000)

    class Result(
        val opened: Boolean,
        val sampleRate: Int,
        /** Peak capture level, in dBFS (0 = full scale). */
        val peakDb: Double,
        val frames: Int,
        val error: String?
    )

    fun run(millis: Int = 1_500): Result {
        var lastError: String? = null
        for (rate in RATES) {
            // A result of zero or below is an error code, not a size, so that rate is skipped.
            val minBuffer = AudioRecord.getMinBufferSize(
                rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            if (minBuffer <= 0) {
                lastError = "getMinBufferSize=$minBuffer @ ${rate}Hz"
                continue
            }
            var rec: AudioRecord? = null
            try {
                // A buffer of twice the minimum byte size gives headroom against overruns while
                // the loop scans samples.
                rec = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    minBuffer * 2
                )
                if (rec.state != AudioRecord.STATE_INITIALIZED) {
                    lastError = "state=${rec.state} @ ${rate}Hz (غير مهيّأ)"
                    rec.release()
                    continue
                }
                rec.startRecording()
                if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    lastError = "recordingState=${rec.recordingState} @ ${rate}Hz"
                    rec.release()
                    continue
                }
                // This holds minBuffer shorts, which is twice minBuffer in bytes, so one read can
                // drain the whole record buffer.
                val buf = ShortArray(minBuffer)
                var frames = 0
                var peak = 0
                val until = System.currentTimeMillis() + millis
                while (System.currentTimeMillis() < until) {
                    val n = rec.read(buf, 0, buf.size)
                    // n counts the shorts read; zero or an error code ends the capture, but the
                    // frames already counted still let this rate succeed.
                    if (n <= 0) { lastError = "read=$n @ ${rate}Hz"; break }
                    frames += n
                    for (i in 0 until n) {
                        // Negating in Int avoids Short overflow, so -32768 gives 32768.
                        val a = if (buf[i] < 0) -buf[i].toInt() else buf[i].toInt()
                        if (a > peak) peak = a
                    }
                }
                rec.stop(); rec.release()
                if (frames > 0) {
                    // For example, a peak of 3277 gives 20·log10(0.1) ≈ -20 dBFS and 32768 gives
                    // 0, while pure silence reports the -120 floor.
                    val db = if (peak > 0) 20.0 * log10(peak / 32768.0) else -120.0
                    return Result(true, rate, db, frames, null)
                }
            } catch (t: Throwable) {
                lastError = "${t.javaClass.simpleName}: ${t.message} @ ${rate}Hz"
                // rec may be null if the constructor threw, so release is guarded.
                runCatching { rec?.release() }
            }
        }
        return Result(false, 0, -120.0, 0, lastError ?: "غير معروف")
    }
}
