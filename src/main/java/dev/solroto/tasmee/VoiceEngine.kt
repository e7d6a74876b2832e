package dev.solroto.tasmee

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live recitation tracker engine (Voice mode).
 *
 * Hosts the tracking engine page inside a [WebView] served by
 * [LocalServer], streams 16 kHz mono PCM from the microphone into it,
 * and feeds the positions it reports into a [TrackingCore].
 */
class VoiceEngine(private val context: Context) {

    /** Checker information reported by the engine page. */
    class CheckerInfo(
        val supported: String = "—",
        val unsupported: String = "—",
        val seen: Int = 0,
        val lastState: String = "—",
        val lastKind: String = "—",
    )

    /** Engine status, for the reader and the diagnostic overlay. */
    class Status(
        val state: State,
        val detail: String = "",
        /** Raw streaming tracker state; empty unless reported while listening. */
        val tracker: String = "",
        /** Tracker confidence as reported by the engine page. */
        val confidence: Float = 0f,
        val lagMs: Int = 0,
    )

    enum class State { IDLE, LOADING, READY, LISTENING, ERROR }

    private val _status = MutableStateFlow(Status(State.IDLE))
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _checker = MutableStateFlow(CheckerInfo())
    /** What the checker reported, shown in the diagnostic overlay. */
    val checker: StateFlow<CheckerInfo> = _checker.asStateFlow()

    private val main = Handler(Looper.getMainLooper())
    private val server = LocalServer(context)

    private var web: WebView? = null
    @Volatile private var ready = false
    @Volatile private var pendingPassage: IntArray? = null

    // ── capture ─────────────────────────────────────────────────
    private var mic: AtomicBoolean? = null
    private var recorder: Thread? = null
    @Volatile private var recording = false
    private val chunkSamples = 4800            // 300 ms @ 16 kHz
    private val rate = 16000

    /** Absolute peak (dBFS) of the most recent capture chunk. */
    @Volatile var lastPeakDb = -120.0
        private set

    /** Lets the tracking core read and move the reader's position
     *  and raise or clear mistake alerts. */
    private val screen = object : TrackingCore.Screen {
        override val shown: Int get() = Position.ordinal.value
        override val returnTo: Int? get() = Position.returnTo.value
        override var manualTarget: Int
            get() = Position.manualTarget
            set(value) { Position.manualTarget = value }
        override val manualMoves: Int get() = Position.manualMoves
        override fun show(ordinal: Int, word: Int) {
            with(Quran.at(ordinal)) { Position.track(surah, ayah, word) }
        }
        override fun advance(from: Int) = Position.advanceFrom(from)
        override fun markReturn(ordinal: Int?) { Position.markReturn(ordinal) }
        override fun alert(kind: DriftTracker.Kind, expected: Int, word: Int) {
            Diag.jumpsDetected++
            val v = Quran.at(expected)
            Mistake.raise(context, kind, v.surah, v.ayah, word)
        }
        override fun clearAlert() = Mistake.clear()
    }
    private val core = TrackingCore(
        { ord -> Quran.at(ord).words.size },
        { Settings.alertEnabled.value },
        { Settings.alertSeconds.value },
        { Settings.autoAdvance.value },
        screen,
    )

    /**
     * The WebView that hosts the engine. Created once; starts the
     * local server and loads the engine page from it.
     */
    fun createView(): WebView {
        // Repeated calls return the same view and never restart the server.
        web?.let { return it }
        val w = WebView(context)
        with(w.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        w.addJavascriptInterface(Bridge(), "Native")
        w.webViewClient = WebViewClient()
        web = w
        _status.value = Status(State.LOADING, "جارٍ تشغيل الخادم")
        Thread {
            val origin = try {
                server.start()
            } catch (e: Throwable) {
                _status.value = Status(State.ERROR, "الخادم: " + e.message)
                return@Thread
            }
            // The server starts off the main thread, but the WebView may only be touched on main.
            main.post { w.loadUrl("$origin/voice.html") }
        }.apply { isDaemon = true }.start()
        return w
    }

    // ── session ──────────────────────────────────────────────────

    /**
     * Start a session over [passage] (surah, first, last). The session
     * begins as soon as the engine page reports it is ready.
     */
    fun start(passage: Triple<Int, Int, Int>?) {
        core.start()
        Mistake.clear()
        Diag.reset()
        // A null passage still sends zeros to the page; a non-null pendingPassage is what marks a
        // session as wanted.
        pendingPassage = passage?.let { intArrayOf(it.first, it.second, it.third) }
            ?: intArrayOf(0, 0, 0)
        // If the page is not ready yet, its "ready" status calls beginSession later.
        if (ready) beginSession()
    }

    private fun beginSession() {
        main.post {
            // stop() clears pendingPassage, so a session begun after stop does nothing.
            val p = pendingPassage ?: return@post
            web?.evaluateJavascript(
                "window.Tasmee && Tasmee.startSession(${p[0]},${p[1]},${p[2]})", null
            )
            startRecording()
        }
    }

    private fun startRecording() {
        // Prevents a second capture thread while one is running.
        if (recording) return
        val minBuf = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { _status.value = Status(State.ERROR, "الميكروفون غير متاح"); return }
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf * 2, chunkSamples * 4))
        } catch (e: Throwable) {
            _status.value = Status(State.ERROR, "الميكروفون: " + e.message); return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            _status.value = Status(State.ERROR, "الميكروفون غير مهيّأ")
            rec.release(); return
        }
        // Each recording gets its own flag, so stop() ends only this thread and a later start
        // cannot revive it.
        val alive = AtomicBoolean(true)
        mic = alive
        recording = true
        rec.startRecording()
        _status.value = Status(State.LISTENING, "يستمع")
        recorder = Thread({
            val s = ShortArray(chunkSamples)
            val bytes = ByteArray(chunkSamples * 2)
            while (alive.get()) {
                var n = 0
                // Fills a whole 300 ms chunk; a failed or empty read sends whatever was collected
                // so far.
                while (n < s.size && alive.get()) {
                    val r = rec.read(s, n, s.size - n)
                    if (r <= 0) break
                    n += r
                }
                if (!alive.get() || n == 0) break
                val view = s.copyOf(n)
                // Little-endian PCM for the page, plus this chunk's
                // peak and RMS level (dBFS).
                var peak = 0
                var sumIn = 0.0; var sumSq = 0.0
                for (j in view.indices) {
                    val sm = view[j].toInt()
                    // Low byte first: the sample −2 (0xFFFE) becomes FE FF.
                    bytes[j * 2] = (sm and 0xFF).toByte()
                    bytes[j * 2 + 1] = ((sm shr 8) and 0xFF).toByte()
                    // sm is an Int, so −32768 becomes 32768 without overflowing.
                    val a = if (sm < 0) -sm else sm
                    if (a > peak) peak = a
                    sumIn += sm; sumSq += sm.toDouble() * sm
                }
                // Full scale is 32768, so a peak of 16384 gives 20·log10(0.5) ≈ −6.0 dBFS; a
                // silent chunk reports −120 instead of minus infinity.
                lastPeakDb = if (peak > 0) 20 * log10(peak / 32768.0) else -120.0
                // RMS of the DC-removed signal.
                val mean = sumIn / view.size
                // E[x²] − mean² can round slightly below zero, and sqrt of a negative would give
                // NaN, so it is clamped at 0.
                val variance = maxOf(sumSq / view.size - mean * mean, 0.0)
                val rms = sqrt(variance)
                val levelDb = if (rms > 0) 20 * log10(rms / 32768.0) else -120.0
                // Only the first view.size·2 bytes are sent, since a short chunk leaves the tail
                // of an earlier, longer chunk in the buffer.
                val b64 = Base64.encodeToString(bytes, 0, view.size * 2, Base64.NO_WRAP)
                main.post {
                    // Chunks posted before stop() still run here; this drops them so a stopped
                    // session gets no stale PCM.
                    if (!alive.get()) return@post
                    web?.evaluateJavascript(
                        "window.Tasmee && Tasmee.pushPcm('$b64')", null)
                    onLevel(levelDb)
                }
            }
            // A failed read ends the capture while the session is still on: report it, and let a
            // later start record again.
            if (alive.compareAndSet(true, false)) {
                recording = false
                _status.value = Status(State.ERROR, "الميكروفون توقف عن التسجيل")
            }
            // stop() can throw if recording never began; release runs regardless.
            runCatching { rec.stop() }
            rec.release()
        }, "tasmee-mic").apply { isDaemon = true; start() }
    }

    /** Stop the current session. The engine keeps running; [start]
     *  opens the next session. */
    fun stop() {
        recording = false
        mic?.set(false)
        mic = null
        recorder = null
        pendingPassage = null
        core.stop()
        main.post { web?.evaluateJavascript("window.Tasmee && Tasmee.stopSession()", null) }
        // The engine stays loaded, so status goes back to READY unless the page never reported
        // ready.
        _status.value = Status(if (ready) State.READY else State.IDLE)
    }

    /** Release everything. */
    fun dispose() {
        stop()
        server.stop()
        main.post {
            // Posted after the stopSession call from stop(), so the page receives it before the
            // view is destroyed.
            web?.destroy(); web = null
        }
    }

    private inner class Bridge {
        @android.webkit.JavascriptInterface
        fun position(surah: Int, ayah: Int, word: Int, state: String, confidence: Double) {
            // Bridge calls arrive on a WebView background thread; reports that come after stop()
            // are ignored.
            if (!recording) return
            // Out-of-range positions are not tracked, yet still reach the diagnostics and status.
            if (surah in 1..114 && ayah >= 1) {
                // The core is main-thread state.
                main.post { onTracked(surah, ayah, word, state) }
            }
            Diag.trackerState = state
            Diag.lastPosition = "$surah:$ayah:$word"
            _status.value = Status(
                State.LISTENING, _status.value.detail,
                tracker = state, confidence = confidence.toFloat(),
            )
        }
        @android.webkit.JavascriptInterface
        fun status(kind: String, detail: String) {
            when (kind) {
                "ready" -> {
                    ready = true
                    _status.value = Status(State.READY, detail)
                    // ready is set first, so a start() racing this call begins the session either
                    // here or by itself.
                    if (pendingPassage != null) beginSession()
                }
                "error" -> _status.value = Status(State.ERROR, detail)
                "loading" -> _status.value = Status(State.LOADING, detail)
            }
        }
        @android.webkit.JavascriptInterface
        fun capabilities(supported: String, unsupported: String) {
            Diag.checkerSupported = supported.ifBlank { "(فارغ)" }
            Diag.checkerUnsupported = unsupported.ifBlank { "(فارغ)" }
            _checker.value = CheckerInfo(
                supported = Diag.checkerSupported,
                unsupported = Diag.checkerUnsupported,
            )
        }
        @android.webkit.JavascriptInterface
        fun checker(state: String, kind: String) {
            val c = _checker.value
            Diag.checkerSeen = c.seen + 1
            Diag.checkerLastState = state
            Diag.checkerLastKind = kind
            _checker.value = CheckerInfo(
                supported = c.supported, unsupported = c.unsupported,
                seen = c.seen + 1, lastState = state, lastKind = kind,
            )
        }
        @android.webkit.JavascriptInterface
        fun mistake(surah: Int, ayah: Int, word: Int, kind: String) {
            // Only recorded for the diagnostics.
            Diag.checkerLastKind = kind
        }
        @android.webkit.JavascriptInterface
        fun log(msg: String) {
            Log.i("TasmeeVoice", msg)
        }
    }

    // ── feeding the tracking core ─────────────────────────────────

    /** Each captured chunk's level into the core. Runs on main. */
    private fun onLevel(db: Double) {
        Diag.levelDb = db
        // The level is recorded for the diagnostics even when nothing is being tracked.
        if (!recording || !Quran.loaded) return
        core.onLevel(db)
        // Mirror the core's readings into the diagnostics.
        Diag.copyFrom(core)
    }

    /** Each position reported by the engine page into the core. */
    private fun onTracked(s: Int, a: Int, w: Int, state: String) {
        if (!recording || !Quran.loaded) return
        // Only the "locked" tracker state counts as a firm position.
        core.onReport(Quran.ordinalOf(s, a), w, state == "locked")
        Diag.copyFrom(core)
    }

}
