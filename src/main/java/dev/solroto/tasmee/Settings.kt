/*
 * Holds each user preference as a private mutable state flow with a read-only public view, so
 * observers see changes at once. Until attach runs, every flow carries its built-in default.
 * Attach then loads the stored values a single time from a private SharedPreferences file. Each
 * setter updates its flow first and then persists through edit; before attach, that write is
 * skipped, so the change lives only in memory. Several setters clamp their input and store the
 * clamped value rather than the argument.
 */
package dev.solroto.tasmee

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** All user preferences, backed by SharedPreferences and exposed as observable flows. */
object Settings {
    private const val PREFS = "tasmee"
    /**
     * Null until attach; edit checks it, so setters called earlier change only the in-memory
     * flows.
     */
    private var prefs: SharedPreferences? = null

    private fun <T> flow(v: T) = MutableStateFlow(v)

    private val _fontScale = flow(1f); val fontScale = _fontScale.asStateFlow()
    private val _showNext  = flow(false); val showNext  = _showNext.asStateFlow()
    private val _theme     = flow(Theme.SYSTEM); val theme = _theme.asStateFlow()
    /** Index of the chosen font. */
    private val _font      = flow(0); val font = _font.asStateFlow()
    private val _keepAwake = flow(true); val keepAwake = _keepAwake.asStateFlow()
    /** Swipe direction inverted. */
    private val _swipeReversed = flow(false); val swipeReversed = _swipeReversed.asStateFlow()
    /** Reader media buttons in reversed order. */
    private val _mediaReversed = flow(false); val mediaReversed = _mediaReversed.asStateFlow()
    /** Auto-advance to the next ayah. */
    private val _autoAdvance = flow(true); val autoAdvance = _autoAdvance.asStateFlow()
    /** Confine playback to the current surah. */
    private val _scopeToSurah = flow(true); val scopeToSurah = _scopeToSurah.asStateFlow()
    /** Alert before an upcoming pause. */
    private val _alertEnabled = flow(true); val alertEnabled = _alertEnabled.asStateFlow()
    private val _alertSound   = flow(true); val alertSound   = _alertSound.asStateFlow()
    private val _alertVibrate = flow(true); val alertVibrate = _alertVibrate.asStateFlow()
    /** Seconds of warning lead time, clamped to [ALERT_SECONDS_MIN, ALERT_SECONDS_MAX]. */
    private val _alertSeconds = flow(ALERT_SECONDS_DEFAULT); val alertSeconds = _alertSeconds.asStateFlow()

    /**
     * Being compile-time constants, these can be used by the alert-seconds flow declared above
     * them.
     */
    const val ALERT_SECONDS_MIN = 3
    const val ALERT_SECONDS_MAX = 15
    const val ALERT_SECONDS_DEFAULT = 5
    /** Media keys handled in the background. */
    private val _background = flow(true); val background = _background.asStateFlow()
    /** Recitation notification with controls. */
    private val _notify = flow(true); val notify = _notify.asStateFlow()
    /** Show only the first N words of each ayah. */
    private val _watchShort = flow(false); val watchShort = _watchShort.asStateFlow()
    /**
     * Word count used by watchText when watchShort is on; setWatchWords keeps it within 3 to 20.
     */
    private val _watchWords = flow(8); val watchWords = _watchWords.asStateFlow()

    /** The ayah text to watch: the whole ayah, or its first words followed by an ellipsis. */
    fun watchText(a: Ayah): String {
        if (!_watchShort.value) return a.plain
        val n = _watchWords.value
        // Only each Shown's word part is joined, without its surrounding text. With n = 8, a
        // 10-word ayah yields its first 8 words plus " …", while an ayah of 8 words or fewer
        // returns plain unchanged.
        return if (a.shown.size <= n) a.plain else a.shown.take(n).joinToString(" ") { it.word } + " \u2026"
    }

    fun attach(context: Context) {
        // Later calls return early, so values are loaded from storage only once per process.
        if (prefs != null) return
        // The application context is used, so this object holds no reference to the caller's
        // context.
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _fontScale.value = p.getFloat("font_scale", 1f)
        _showNext.value  = p.getBoolean("show_next", false)
        // A stored name that matches no Theme constant makes valueOf throw; runCatching turns that
        // into SYSTEM.
        _theme.value     = runCatching { Theme.valueOf(p.getString("theme", "SYSTEM")!!) }
                               .getOrDefault(Theme.SYSTEM)
        _keepAwake.value = p.getBoolean("keep_awake", true)
        _swipeReversed.value = p.getBoolean("swipe_reversed", false)
        _mediaReversed.value = p.getBoolean("media_reversed", false)
        _font.value = p.getInt("font", 0)
        _autoAdvance.value = p.getBoolean("auto_advance", true)
        _scopeToSurah.value = p.getBoolean("scope_surah", true)
        _alertEnabled.value = p.getBoolean("alert", true)
        _alertSound.value = p.getBoolean("alert_sound", true)
        _alertVibrate.value = p.getBoolean("alert_vibrate", true)
        // A stored value outside the range is pulled back in; for example, 30 loads as 15 and 1
        // loads as 3.
        _alertSeconds.value = p.getInt("alert_seconds", ALERT_SECONDS_DEFAULT)
            .coerceIn(ALERT_SECONDS_MIN, ALERT_SECONDS_MAX)
        _background.value = p.getBoolean("background_keys", true)
        _notify.value = p.getBoolean("notify", true)
        _watchShort.value = p.getBoolean("watch_short", false)
        _watchWords.value = p.getInt("watch_words", 8)
    }

    private inline fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // The safe calls make this a no-op before attach. apply() commits the batch
        // asynchronously, without blocking the caller.
        prefs?.edit()?.apply { block(); apply() }
    }

    fun setFontScale(v: Float) {
        // Clamps first, so the stored value matches what observers see; for example, 3.0 becomes
        // 2.2.
        _fontScale.value = v.coerceIn(0.6f, 2.2f)
        edit { putFloat("font_scale", _fontScale.value) }
    }
    /**
     * Font indices are limited to 0 through 2; for example, 5 is stored as 2.
     */
    fun setFont(i: Int) { _font.value = i.coerceIn(0, 2); edit { putInt("font", _font.value) } }
    fun setShowNext(on: Boolean) { _showNext.value = on; edit { putBoolean("show_next", on) } }
    fun setTheme(t: Theme) { _theme.value = t; edit { putString("theme", t.name) } }
    fun setKeepAwake(on: Boolean) { _keepAwake.value = on; edit { putBoolean("keep_awake", on) } }
    fun setSwipeReversed(on: Boolean) { _swipeReversed.value = on; edit { putBoolean("swipe_reversed", on) } }
    fun setMediaReversed(on: Boolean) { _mediaReversed.value = on; edit { putBoolean("media_reversed", on) } }
    fun setAutoAdvance(on: Boolean) { _autoAdvance.value = on; edit { putBoolean("auto_advance", on) } }
    fun setScopeToSurah(on: Boolean) { _scopeToSurah.value = on; edit { putBoolean("scope_surah", on) } }
    fun setAlertEnabled(on: Boolean) { _alertEnabled.value = on; edit { putBoolean("alert", on) } }
    fun setAlertSound(on: Boolean) { _alertSound.value = on; edit { putBoolean("alert_sound", on) } }
    fun setAlertVibrate(on: Boolean) { _alertVibrate.value = on; edit { putBoolean("alert_vibrate", on) } }
    fun setAlertSeconds(n: Int) {
        // Uses the same bounds as attach, so set and loaded values share one range.
        _alertSeconds.value = n.coerceIn(ALERT_SECONDS_MIN, ALERT_SECONDS_MAX)
        edit { putInt("alert_seconds", _alertSeconds.value) }
    }
    fun setBackground(on: Boolean) { _background.value = on; edit { putBoolean("background_keys", on) } }
    fun setNotify(on: Boolean) { _notify.value = on; edit { putBoolean("notify", on) } }
    fun setWatchShort(on: Boolean) { _watchShort.value = on; edit { putBoolean("watch_short", on) } }
    fun setWatchWords(n: Int) {
        // For example, 1 is raised to 3 and 50 lowered to 20 before it is stored.
        _watchWords.value = n.coerceIn(3, 20)
        edit { putInt("watch_words", _watchWords.value) }
    }
}
