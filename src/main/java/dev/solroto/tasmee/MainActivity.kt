/*
 * Shows the Quran for reciting from memory, one ayah at a time, with the current word highlighted
 * and dialogs for picking a surah, searching, bookmarks, settings and an about page. MainActivity
 * attaches the Settings, Position and Bookmarks stores and loads Quran on the IO dispatcher. It
 * shows Loading until that load finishes and Screen after it. Screen collects those stores and the
 * VoiceEngine's status as Compose state, so any change in them recomposes it. Navigation goes
 * through Position from swipes, the picker, search and marks, and the listen button goes through
 * toggleVoice. One local sheet variable decides which dialog is open, and each dialog closes by
 * setting it back to null.
 */
package dev.solroto.tasmee

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Highlight colour for the current word, the star of a marked ayah, the listen button while
 * listening, and the status line while the tracker is not locked.
 */
private val HERE = Color(0xFFCC8A00)
/**
 * Colour of the alert line, and the base of the text panel's flash, whose alpha comes from the
 * flash animation.
 */
private val WARN = Color(0xFFB4690E)
private val WARNBG = Color(0x22B4690E)
/**
 * Colour of the status line when the voice engine reports ERROR. It is internal, so other files in
 * the module can use it too.
 */
internal val BAD = Color(0xFFD13438)

/**
 * Only the listed roles are set here; every other role, such as surfaceVariant used by the surah
 * picker, keeps darkColorScheme's default.
 */
internal val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF4EC98A), onPrimary = Color(0xFF07090C),
    background = Color(0xFF07090C), onBackground = Color(0xFFF2F5F8),
    surface = Color(0xFF10161D), onSurface = Color(0xFFF2F5F8),
    onSurfaceVariant = Color(0xFF8893A0), outline = Color(0xFF2A333D),
)
/**
 * Light counterpart of DarkScheme with the same roles set; TasmeeTheme chooses between the two.
 */
internal val LightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF1E7A4F), onPrimary = Color(0xFFFFFFFF),
    background = Color(0xFFFBFAF6), onBackground = Color(0xFF14181C),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF14181C),
    onSurfaceVariant = Color(0xFF616B76), outline = Color(0xFFD5DAE0),
)

// خطوط المصحف المحمّلة من موارد التطبيق.
private val FontAmiri = FontFamily(Font(R.font.amiri_quran))
private val FontScheherazade = FontFamily(Font(R.font.scheherazade_new))
private val FontNaskh = FontFamily(Font(R.font.noto_naskh_arabic))
/**
 * The list order must match the indexes in getQuranFont: SettingsSheet stores a button's list
 * index through Settings.setFont. Index 0 falls to Amiri, 1 is Scheherazade and 2 is Naskh.
 */
val FONT_NAMES = listOf("أميري قرآن", "شهرزاد", "نوتو نسخ")

/**
 * Reads the active MaterialTheme, so these helpers only give the themed colours when called inside
 * TasmeeTheme's composition.
 */
@Composable internal fun getFg() = MaterialTheme.colorScheme.onBackground
@Composable internal fun getDim() = MaterialTheme.colorScheme.onSurfaceVariant
@Composable private fun getAccent() = MaterialTheme.colorScheme.primary

// رقم الخط في الإعدادات: 1 شهرزاد، 2 نوتو نسخ، وغير ذلك أميري.
@Composable private fun getQuranFont(): FontFamily = when (Settings.font.collectAsState().value) {
    // Any value other than 1 or 2, including 0, selects Amiri. Each caller collects Settings.font,
    // so changing the font recomposes every text that uses it.
    1 -> FontScheherazade; 2 -> FontNaskh; else -> FontAmiri
}

@Composable
internal fun Loading() {
    // Placeholder that MainActivity shows until the Quran text has finished loading.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("جارٍ فتح المصحف…", color = getDim(), fontSize = 16.sp) }
}

/** The scheme Settings.theme picks, right to left, on the scheme's background. */
@Composable
internal fun TasmeeTheme(content: @Composable () -> Unit) {
    // SYSTEM defers to isSystemInDarkTheme, so the app follows the system mode and recomposes when
    // that mode changes.
    val dark = when (Settings.theme.collectAsState().value) {
        Theme.DARK -> true
        Theme.LIGHT -> false
        Theme.SYSTEM -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme) {
        // Forces right-to-left for all content whatever the device locale, so Rows start at the
        // right edge; the diagnostics text in SettingsSheet overrides this back to Ltr.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The background is painted here, beneath all content, so every screen sits on the
            // chosen scheme's background colour.
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) { content() }
        }
    }
}

/**
 * Single activity: it attaches the stores, loads the Quran in the background, keeps the screen
 * awake when asked to, and owns the VoiceEngine for its lifetime.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate before setContent uses it, and disposed in onDestroy.
     */
    private lateinit var voice: VoiceEngine
    /**
     * Backed by Compose state so that setting it to true swaps Loading for Screen. It starts from
     * Quran.loaded, so a re-created activity whose text is already loaded shows Screen at once.
     */
    private var quranReady by mutableStateOf(Quran.loaded)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores are attached before setContent, whose Screen collects their flows.
        Settings.attach(this)
        Position.attach(this)
        Bookmarks.attach(this)
        voice = VoiceEngine(this)
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed.
        // Only Quran.load moves to the IO dispatcher, so quranReady is set back on the main thread
        // after the load returns.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { Quran.load(this@MainActivity) }
            quranReady = true
            // The background service starts only after the text is loaded, and only when the
            // background setting is on.
            if (Settings.background.value) TasmeeService.start(this@MainActivity)
        }
        setContent {
            val keepAwake by Settings.keepAwake.collectAsState()
            // Keyed on keepAwake, so the effect runs again on every change, adding
            // FLAG_KEEP_SCREEN_ON when the setting is on and clearing it when off.
            LaunchedEffect(keepAwake) {
                if (keepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // ensureMic is passed as a function reference, so Screen can ask for the permission
            // without a reference to the activity.
            TasmeeTheme { if (quranReady) Screen(voice, ::ensureMic) else Loading() }
        }
    }

    /** True when the microphone may be used; otherwise asks for it, and the next press listens. */
    private fun ensureMic(): Boolean {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true
        // Request code 1. The call asks asynchronously, so this press reports false and starts
        // nothing.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        return false
    }

    override fun onDestroy() {
        // The engine and the Mistake alerts are released before the activity itself is torn down.
        voice.dispose()
        Mistake.release()
        super.onDestroy()
    }
}

/**
 * Main screen: a header, an optional return line, an alert line, the scrollable ayah panel, a
 * next-ayah preview, the engine status and the listen button. Every value comes from collected
 * flows, so a change in Position, Settings, Bookmarks, Mistake or the engine recomposes only the
 * parts that read it.
 */
@Composable
private fun Screen(voice: VoiceEngine, ensureMic: () -> Boolean) {
    val ordinal by Position.ordinal.collectAsState()
    val word by Position.word.collectAsState()
    // The ayah and its page are looked up again only when the ordinal changes, not on every word
    // update.
    val ayah = remember(ordinal) { Quran.at(ordinal) }
    val page = remember(ordinal) { Parts.page(ordinal) }
    val marks by Bookmarks.all.collectAsState()
    // True when any saved mark has the current ordinal; it is recomputed when either the ordinal
    // or the marks list changes.
    val marked = remember(ordinal, marks) { marks.any { it.ordinal == ordinal } }
    val fontScale by Settings.fontScale.collectAsState()
    val showNext by Settings.showNext.collectAsState()
    val swipeReversed by Settings.swipeReversed.collectAsState()
    val alertSeconds by Settings.alertSeconds.collectAsState()
    val alert by Mistake.current.collectAsState()
    val returnTo by Position.returnTo.collectAsState()
    // null means no dialog is open; each Sheet value opens one dialog in the when block at the end
    // of Screen.
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val vs by voice.status.collectAsState()
    val ck by voice.checker.collectAsState()
    // Drives the listen button's label and colour.
    val listeningState = remember { mutableStateOf(false) }
    val listening by listeningState
    // While set, the recognizer's host view is mounted.
    val voiceWantedState = remember { mutableStateOf(false) }
    val voiceWanted by voiceWantedState

    // An alert clears itself after the configured number of seconds.
    LaunchedEffect(alert) {
        if (alert != null) {
            // Keyed on alert, so a new alert cancels the pending wait and starts a fresh one. For
            // example, alertSeconds 3 gives a 3000 ms delay before Mistake.clear. A null alert
            // does nothing.
            delay(alertSeconds * 1000L)
            Mistake.clear()
        }
    }

    // The ayah text, with the current word picked out.
    val fg = getFg()
    // Character offsets into ayah.display where each word begins; the highlight and the
    // auto-scroll both index it with word - 1.
    val wordStarts = ayah.wordStarts
    // fg is a key along with ordinal and word, so switching the theme rebuilds the spans with the
    // new text colour.
    val styled = remember(ordinal, word, fg) {
        buildAnnotatedString {
            append(ayah.display)
            // The base colour covers the whole text first, so the highlight span added after it
            // overrides only the current word.
            addStyle(SpanStyle(color = fg), 0, ayah.display.length)
            // The word number is 1-based, and 0 or an out-of-range value highlights nothing. For
            // example, word 3 uses wordStarts[2].
            if (word in 1..wordStarts.size) {
                val s = wordStarts[word - 1]
                // The span runs from the word's start for the length of shown[word - 1].word. For
                // example, start 12 and a 5-character word colour offsets 12 to 17.
                addStyle(SpanStyle(color = HERE), s, s + ayah.shown[word - 1].word.length)
            }
        }
    }

    // Keep the highlighted word in view: report the laid-out text, then scroll
    // so the word's line sits in the middle of the area.
    val scroll = rememberScrollState()
    // Remembered per ordinal, so a new ayah starts with null and the scroll effect waits until the
    // new text has been laid out.
    var layout by remember(ordinal) { mutableStateOf<TextLayoutResult?>(null) }
    // Looked up once per surah; basmalaShown below treats null as no basmala to display.
    val basmala = remember(ayah.surah) { Quran.basmala(ayah.surah) }
    // The basmala appears only above the first ayah of a surah for which Quran.basmala returned
    // text.
    val basmalaShown = ayah.ayah == 1 && basmala != null
    // Height in pixels of the basmala text, measured by its onSizeChanged; it is reset to 0 for
    // each ayah.
    var basmalaPx by remember(ordinal) { mutableStateOf(0) }
    // Each new ayah starts scrolled to the top.
    LaunchedEffect(ordinal) { scroll.scrollTo(0) }
    // Reruns when the word, the layout, the scroll range or the basmala height changes, since any
    // of them moves where the word sits.
    LaunchedEffect(word, layout, scroll.maxValue, basmalaPx) {
        val l = layout ?: return@LaunchedEffect
        // Word 0 means nothing is highlighted, and a maxValue of 0 means the text fits and cannot
        // scroll.
        if (word <= 0 || scroll.maxValue == 0) return@LaunchedEffect
        val len = l.layoutInput.text.length
        if (len == 0) return@LaunchedEffect
        // A word number past the end of wordStarts leaves the scroll unchanged.
        val start = wordStarts.getOrNull(word - 1) ?: return@LaunchedEffect
        // Clamping keeps the offset inside the laid-out text, so getLineForOffset always receives
        // a valid index.
        val line = l.getLineForOffset(start.coerceIn(0, len - 1))
        // The middle of the word's line in the laid-out text.
        val center = ((l.getLineTop(line) + l.getLineBottom(line)) / 2).toInt()
        // Line positions are relative to the ayah Text, which sits below the basmala in the
        // scrolled Column, so the basmala height is added. For example, line top 150 and bottom
        // 226 give center 188; with basmalaPx 90 the target is 278, and a 400-pixel viewport
        // scrolls to 78, clamped to 0..maxValue.
        val target = center + if (basmalaShown) basmalaPx else 0
        scroll.animateScrollTo((target - scroll.viewportSize / 2).coerceIn(0, scroll.maxValue))
    }

    // The text panel takes weight 1f, so the header, alert, preview, status and button rows keep
    // their own heights and the panel fills the rest.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: surah/ayah/part at the start, then the four controls together.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the surah, ayah and part label opens the surah picker.
            Column(modifier = Modifier.clickable { sheet = Sheet.Picker }) {
                Text(Quran.label(ayah), color = getFg(), fontSize = 15.sp)
                // The part label is recomputed only when the ordinal changes.
                Text(remember(ordinal) { Parts.label(ordinal) }, color = getDim(), fontSize = 11.sp)
            }
            // Pushes the four icons to the far end of the row, which is the left side under the
            // right-to-left layout.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { sheet = Sheet.Search }) { Icon(painterResource(R.drawable.ic_search_25), "بحث") }
            IconButton(onClick = { sheet = Sheet.Marks }) {
                Icon(Icons.AutoMirrored.Filled.List, "العلامات", tint = if (marks.isEmpty()) getDim() else getFg())
            }
            // The star adds or removes a mark for the current ordinal. marked is recomputed from
            // the Bookmarks flow, so the tint follows the change.
            IconButton(onClick = { if (marked) Bookmarks.remove(ordinal) else Bookmarks.add(ordinal) }) {
                Icon(Icons.Default.Star, "وضع علامة", tint = if (marked) HERE else getDim())
            }
            IconButton(onClick = { sheet = Sheet.Settings }) { Icon(painterResource(R.drawable.ic_tune_25), "الإعداد") }
        }

        // After a jump: the previous ayah on a muted line; tap it to go back.
        returnTo?.let { ret ->
            Text(
                remember(ret) { Quran.at(ret).shown.take(5).joinToString(" ") { it.glued } + if (Quran.at(ret).shown.size > 5) " …" else "" },
                color = getDim(),
                fontSize = (16 * fontScale).sp,
                fontFamily = getQuranFont(),
                textAlign = TextAlign.Center,
                lineHeight = (34 * fontScale).sp,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth().clickable { Position.goBack() }.padding(top = 6.dp),
            )
        }

        // Alert: a plain Arabic line, plus a flash of the text panel.
        alert?.let {
            // Mistake.describe turns the alert's kind into the message line.
            Text(
                Mistake.describe(it.kind),
                color = WARN,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }

        // The Quran text: a flat panel that flashes on an alert.
        val flash by animateFloatAsState(
            targetValue = if (alert != null) 1f else 0f,
            animationSpec = tween(280),
            label = "flash",
        )
        // The gesture area covers the whole panel, so long presses and swipes work anywhere on the
        // text, not only on the glyphs.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(WARN.copy(alpha = flash * 0.16f), RoundedCornerShape(18.dp))
                .pointerInput(ordinal) {
                    // pointerInput is keyed on ordinal, so the handler restarts with each new
                    // ayah; otherwise the long-press lambda would keep copying the ayah it first
                    // captured.
                    detectTapGestures(onLongPress = {
                        copyAyah(context, ayah)
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    })
                }
                .pointerInput(swipeReversed) {
                    // Keyed on swipeReversed, so the gesture handler restarts with the new
                    // direction. The 56 dp threshold becomes pixels through the current density,
                    // for example 112 px at density 2.
                    val threshold = 56.dp.toPx()
                    // dx adds up the horizontal movement of one drag; it is reset at the start, at
                    // the end and on cancel, so each swipe is judged alone.
                    var dx = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dx = 0f },
                        onHorizontalDrag = { _, dragAmount -> dx += dragAmount },
                        onDragEnd = {
                            // Commit on finger lift; the swipe direction is a setting.
                            val forward = if (swipeReversed) dx <= -threshold else dx >= threshold
                            val backward = if (swipeReversed) dx >= threshold else dx <= -threshold
                            when {
                                forward -> Position.next()
                                backward -> Position.prev()
                            }
                            dx = 0f
                        },
                        onDragCancel = { dx = 0f },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The scroll state belongs to this inner Column, so the layout positions used by the
            // scroll effect are measured inside it.
            Column(
                modifier = Modifier.verticalScroll(scroll),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (basmalaShown) {
                    Text(
                        basmala.orEmpty(),
                        color = getFg(),
                        fontSize = (24 * fontScale).sp,
                        fontFamily = getQuranFont(),
                        textAlign = TextAlign.Center,
                        lineHeight = (52 * fontScale).sp,
                        modifier = Modifier.fillMaxWidth().onSizeChanged { basmalaPx = it.height }
                            .padding(bottom = 6.dp),
                    )
                }
                // No color argument is given because the colours come from the spans in styled.
                Text(
                    styled,
                    fontSize = (34 * fontScale).sp,
                    fontFamily = getQuranFont(),
                    textAlign = TextAlign.Center,
                    lineHeight = (76 * fontScale).sp,
                    onTextLayout = {
                        // Only replace the cached layout when its size or line
                        // count changed, so equal results don't restart the
                        // scroll effect.
                        val cur = layout; if (cur == null || cur.size != it.size || cur.lineCount != it.lineCount) layout = it
                    },
                )
            }
        }

        // Next-ayah preview: a faded text of at most two lines.
        if (showNext) {
            // Shows the next ayah's display text, cut to at most two lines.
            val next = Quran.at(ordinal + 1).display
            Text(
                next,
                color = getDim(),
                fontSize = (15 * fontScale).sp,
                fontFamily = getQuranFont(),
                textAlign = TextAlign.Center,
                lineHeight = (32 * fontScale).sp,
                maxLines = 2,
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            )
        }

        // Status under the Quran text: what the engine is doing.
        if (vs.state != VoiceEngine.State.IDLE) {
            val text = when (vs.state) {
                VoiceEngine.State.LOADING -> "جارٍ تحميل المحرّك… ${vs.detail}"
                VoiceEngine.State.READY -> "المحرّك جاهز"
                VoiceEngine.State.LISTENING -> {
                    // The tracker part appears only when the engine reports a tracker state; its
                    // confidence is printed to two decimals, so 0.8734 shows as 0.87.
                    val track = if (vs.tracker.isNotEmpty()) {
                        " · ${trackerLabel(vs.tracker)} ${"%.2f".format(vs.confidence)}"
                    } else ""
                    "يستمع$track · أخطاء ${Quran.arabicDigits(ck.seen)}"
                }
                VoiceEngine.State.ERROR -> "خطأ: ${vs.detail}"
                else -> ""
            }
            val color = when (vs.state) {
                // The accent colour marks a locked tracker; any other tracker state while
                // listening uses the highlight colour.
                VoiceEngine.State.LISTENING -> if (vs.tracker == "locked") getAccent() else HERE
                VoiceEngine.State.ERROR -> BAD
                else -> getDim()
            }
            Text(text, color = color, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp))
        }

        // The listen button, with the page number on the left.
        Box(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), contentAlignment = Alignment.TopStart) {
            // toggleVoice receives the two MutableState objects themselves, not their values, so
            // it can flip them from outside composition.
            TextButton(
                onClick = { toggleVoice(voice, ensureMic, ayah, listeningState, voiceWantedState) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (listening) "إيقاف الاستماع" else "ابدأ التسميع",
                    color = if (listening) HERE else getDim(),
                    fontSize = 14.sp,
                )
            }
            // AbsoluteAlignment and absolutePadding ignore the right-to-left direction, so the
            // page number stays on the physical left edge.
            Text(
                "صفحة ${Quran.arabicDigits(page)}",
                color = getDim(),
                fontSize = 12.sp,
                modifier = Modifier.align(AbsoluteAlignment.CenterLeft).absolutePadding(left = 8.dp),
            )
        }

        // The recognizer's host view: mounted only while voice is wanted, at 1dp.
        if (voiceWanted) AndroidView(factory = { voice.createView() }, modifier = Modifier.size(1.dp))
    }

    // The dialogs are composed outside the main Column, so they draw over the whole screen instead
    // of taking space in its layout.
    when (sheet) {
        // Cancelling or dismissing passes the current position back, and the ordinal check makes
        // that no jump. Choosing another surah passes ayah 1: from 2:5, picking surah 3 calls
        // goTo(3, 1). Every path closes the dialog.
        Sheet.Picker -> SurahPicker(ayah) { surah, ayah ->
            if (surah > 0 && Quran.ordinalOf(surah, ayah) != ordinal) Position.goTo(surah, ayah)
            sheet = null
        }
        // A search hit and a mark both carry an ordinal, so they move with Position.set directly
        // and then close the dialog.
        Sheet.Search -> SearchSheet(onPick = { Position.set(it); sheet = null }) { sheet = null }
        Sheet.Marks -> MarksSheet(marks, ordinal, onPick = { Position.set(it); sheet = null }) { sheet = null }
        // Opening the probe launches ProbeActivity and closes the sheet, while About swaps this
        // sheet for the About sheet.
        Sheet.Settings -> SettingsSheet(voice.checker.collectAsState().value, openProbe = {
            context.startActivity(Intent(context, ProbeActivity::class.java))
            sheet = null }, openAbout = { sheet = Sheet.About }) { sheet = null }
        Sheet.About -> AboutSheet { sheet = null }
        null -> {}
    }
}

/**
 * Settings dialog: each row shows a value collected from Settings and writes changes through the
 * matching setter, so every screen that reads that setting updates at once. Steppers pass the
 * current value plus or minus a fixed step to the setter.
 */
@Composable
fun SettingsSheet(
    checker: VoiceEngine.CheckerInfo,
    openProbe: () -> Unit,
    openAbout: () -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val fontScale by Settings.fontScale.collectAsState()
    val showNext by Settings.showNext.collectAsState()
    val keepAwake by Settings.keepAwake.collectAsState()
    val theme by Settings.theme.collectAsState()
    val swipeRev by Settings.swipeReversed.collectAsState()
    val mediaRev by Settings.mediaReversed.collectAsState()
    val autoAdv by Settings.autoAdvance.collectAsState()
    val alertOn by Settings.alertEnabled.collectAsState()
    val alertSound by Settings.alertSound.collectAsState()
    val alertVib by Settings.alertVibrate.collectAsState()
    val alertSecs by Settings.alertSeconds.collectAsState()
    val scope by Settings.scopeToSurah.collectAsState()
    val background by Settings.background.collectAsState()
    val notify by Settings.notify.collectAsState()
    val watchShort by Settings.watchShort.collectAsState()
    val watchWords by Settings.watchWords.collectAsState()
    // The dialog body has a fixed height; the scrolling Column takes weight 1f, so the Done button
    // below it always stays visible.
    SheetFrame("الإعداد", onClose) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
        Section("الشاشة")
        Stepper(
            "حجم الخط",
            "×" + "%.2f".format(fontScale),
            onDec = { Settings.setFontScale(fontScale - 0.1f) },
            onInc = { Settings.setFontScale(fontScale + 0.1f) },
        )
        Toggle(
            "إظهار جزء من الآية التالية",
            checked = showNext,
            onChange = { Settings.setShowNext(it) },
        )
        Toggle(
            "إبقاء الشاشة مضاءة",
            checked = keepAwake,
            onChange = { Settings.setKeepAwake(it) },
        )
        // fontIdx is an index into FONT_NAMES; the matching button is drawn in the accent colour.
        val fontIdx by Settings.font.collectAsState()
        Text("الخط", color = getDim(), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FONT_NAMES.forEachIndexed { i, name ->
                OutlinedButton(
                    onClick = { Settings.setFont(i) },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (fontIdx == i) getAccent() else getDim(),
                    ),
                    modifier = Modifier.weight(1f),
                ) { Text(name, fontSize = 12.sp) }
            }
        }
        // Ayah 2:2 serves as a live sample in the chosen font and size; the sample is left empty
        // when the Quran text has not been loaded.
        val sample = if (Quran.loaded) Quran.at(Quran.ordinalOf(2, 2)).display else ""
        Text(
            sample,
            color = getFg(),
            fontSize = 22.sp,
            fontFamily = getQuranFont(),
            textAlign = TextAlign.Center,
            lineHeight = 46.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
        Text("المظهر", color = getDim(), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each theme is paired with its button label; the active theme is drawn in the accent
            // colour.
            listOf(Theme.SYSTEM to "النظام", Theme.DARK to "داكن", Theme.LIGHT to "فاتح").forEach { (t, l) ->
                OutlinedButton(
                    onClick = { Settings.setTheme(t) },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (theme == t) getAccent() else getDim(),
                    ),
                    modifier = Modifier.weight(1f),
                ) { Text(l, fontSize = 13.sp) }
            }
        }

        Section("التنقّل")
        Toggle(
            "عكس اتجاه السحب",
            checked = swipeRev,
            note = "الافتراضي: السحب إلى اليمين ينتقل إلى الآية التالية",
            onChange = { Settings.setSwipeReversed(it) },
        )
        Toggle(
            "عكس زر\u064e\u0651ي السيارة والسماعة",
            checked = mediaRev,
            note = "الافتراضي: زرّ «التالي» ينقل إلى الآية التالية. فعّله إن كان الزرّ الأيسر في السيارة ينقل إلى التالية؛ فبعض شاشات السيارات بالعربية تقلب مواضع أزرارها.",
            onChange = { Settings.setMediaReversed(it) },
        )
        Toggle(
            "الانتقال التلقائي عند آخر الآية",
            checked = autoAdv,
            note = "أثناء التسميع، إذا أتمم\u062a\u064e الآية ووقف\u062a\u064e عُرضت التالية",
            onChange = { Settings.setAutoAdvance(it) },
        )

        Section("التنبيه عند الابتعاد")
        Toggle(
            "نبّهني عند الابتعاد عن الآية",
            checked = alertOn,
            note = "أثناء القيادة لا تنظر إلى الشاشة إلا إذا شعرت بالخطأ، وهذا ينبّهك وإن لم تشعر",
            onChange = { Settings.setAlertEnabled(it) },
        )
        // The sound, vibration and duration rows appear only while alerts are on; their stored
        // values stay as they are while hidden.
        if (alertOn) {
            Toggle("نغمة", checked = alertSound, onChange = { Settings.setAlertSound(it) })
            Toggle("اهتزاز", checked = alertVib, onChange = { Settings.setAlertVibrate(it) })
            Stepper(
                "مدة التنبيه",
                Quran.arabicDigits(alertSecs) + " ث",
                onDec = { Settings.setAlertSeconds(alertSecs - 1) },
                onInc = { Settings.setAlertSeconds(alertSecs + 1) },
                note = "تثبت الشاشة على الآية الصحيحة طوال هذه المدة، فإن أصررتَ على غيرها تبعتك.",
            )
        }
        Toggle(
            "تعريف المحرّك بالسورة",
            checked = scope,
            note = "يُعلِم المحرّكَ بالسورة التي تبدأ منها كي يكشف الأخطاء فيها، ويتبعك إن انتقلتَ إلى غيرها.",
            onChange = { Settings.setScopeToSurah(it) },
        )

        Section("الخلفية والساعة")
        Toggle(
            "العمل في الخلفية",
            checked = background,
            note = "بدونها لا تعمل الأزرار والشاشة مقفلة ولا تصل الإشعارات. وأثناء عملها تنقل أزرار الصوت بين الآيات بدل تغيير مستوى الصوت.",
            onChange = {
                Settings.setBackground(it)
                if (it) TasmeeService.start(ctx) else TasmeeService.stop(ctx)
            },
        )
        Toggle(
            "إرسال إشعار بالآية",
            checked = notify,
            note = "وهو ما يصل إلى الساعة",
            onChange = { Settings.setNotify(it) },
        )
        // The short-text option and its word count are shown only while notifications are on.
        if (notify) {
            Toggle(
                "إرسال أوائل الكلمات فقط",
                checked = watchShort,
                note = "حجم الخط على الساعة إعداد في الساعة نفسها أو في تطبيق Zepp، ولا يتحكّم فيه هذا التطبيق. النص الأقصر لا تقطعه البطاقة.",
                onChange = { Settings.setWatchShort(it) },
            )
            if (watchShort) {
                Stepper(
                    "عدد الكلمات",
                    Quran.arabicDigits(watchWords),
                    onDec = { Settings.setWatchWords(watchWords - 2) },
                    onInc = { Settings.setWatchWords(watchWords + 2) },
                )
            }
        }

        Section("أخرى")
        Text(
            "آخر زرّ وسائط وصل: " + TasmeeService.lastMediaKey,
            color = getDim(),
            fontSize = 12.sp,
        )
        // The checker info comes from Screen as a value taken when the sheet was composed.
        Text(
            "كشف الأغلاط — مدعوم: ${checker.supported}",
            color = getDim(),
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
        Text(
            "غير مدعوم: ${checker.unsupported}",
            color = getDim(),
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
        Text(
            "أحداث وصلت: ${Quran.arabicDigits(checker.seen)} · آخر واحد: ${checker.lastState} / ${checker.lastKind}",
            color = getDim(),
            fontSize = 11.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        Text("تشخيص التتبّع", color = getDim(), fontSize = 12.sp)
        // The snapshot is taken once, when the sheet is first composed, so the lines do not change
        // while it stays open.
        val diagLines = remember { Diag.snapshot() }
        // Diagnostic lines are Latin text, so lay them out left to right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Text(
                diagLines,
                color = getDim(),
                fontSize = 10.sp,
                lineHeight = 14.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            )
        }
        OutlinedButton(
            onClick = openProbe,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("فحص النظام") }
        Spacer(Modifier.size(8.dp))
        OutlinedButton(
            onClick = openAbout,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("حول التطبيق والمحرّك") }
        Spacer(Modifier.size(16.dp))

        }
        // The Done button sits outside the scrolling area, so it stays reachable at any scroll
        // position.
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("تم") }
    }
}

// Sheet of saved marks, with a confirmation dialog for clearing them all.
@Composable
private fun MarksSheet(marks: List<Bookmarks.Mark>, current: Int, onPick: (Int) -> Unit, onClose: () -> Unit) {
    // The state object itself is kept, not just its value, so MarksSheetContent can raise the dialog
    // while this function reads and lowers the same flag.
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    SheetFrame("العلامات", onClose) {
        MarksSheetContent(marks, onPick, current, onClose, confirmClearState)
    }
    // Confirming clears every mark and lowers the flag; dismissing or cancelling only lowers it,
    // so no mark is lost.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { Bookmarks.clear(); confirmClear = false }) { Text("حذف الكل") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("إلغاء") }
            },
            title = { Text("حذف جميع العلامات") },
            text = { Text("ستُحذف جميع العلامات (${Quran.arabicDigits(marks.size)})، ولا يمكن التراجع عن ذلك.", color = getDim(), fontSize = 14.sp, lineHeight = 22.sp) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

// Body of the marks sheet: the list of bookmarks with their pick and remove actions,
// or an empty-state note, followed by the footer buttons.
@Composable
private fun ColumnScope.MarksSheetContent(
    marks: List<Bookmarks.Mark>,
    onPick: (Int) -> Unit,
    current: Int,
    onClose: () -> Unit,
    confirmClear: MutableState<Boolean>,
) {
    // With no marks, a centred note fills the weighted space so the footer row stays at the
    // bottom.
    if (marks.isEmpty()) {
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0644\u0627\u0645\u0627\u062a \u0628\u0639\u062f.\n\u0627\u0633\u062a\u062e\u062f\u0645 \u0632\u0631\u0651 \u0627\u0644\u0639\u0644\u0627\u0645\u0629 \u0645\u0646 \u0627\u0644\u0634\u0627\u0634\u0629.",
                color = getDim(),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
        }
    } else {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            for (m in marks) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable { onPick(m.ordinal) }
                            .padding(horizontal = 4.dp, vertical = 6.dp)
                    ) {
                        // The currently selected mark is drawn in the accent colour.
                        Text(
                            Quran.label(m.ayah),
                            color = if (m.ordinal == current) getAccent() else getFg(),
                            fontSize = 14.sp,
                        )
                        Text(
                            m.ayah.display,
                            color = getDim(),
                            fontSize = 12.sp,
                            fontFamily = getQuranFont(),
                            maxLines = 1,
                        )
                    }
                    // Removing updates the Bookmarks flow, and the list shrinks when Screen
                    // recomposes with the new marks.
                    TextButton(onClick = { Bookmarks.remove(m.ordinal) }) {
                        Text("\u062d\u0630\u0641")
                    }
                }
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The clear-all button exists only when there is something to clear; it raises the flag
        // shared with MarksSheet, which shows the dialog.
        if (marks.isNotEmpty()) {
            OutlinedButton(
                onClick = { confirmClear.value = true },
                modifier = Modifier.weight(1f),
            ) {
                Text("\u0645\u0633\u062d \u0627\u0644\u0643\u0644")
            }
        }
        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.weight(1f),
        ) {
            Text("\u0625\u063a\u0644\u0627\u0642")
        }
    }
}

/** Surah picker dialog. Tapping a row selects that surah; "ابدأ" confirms the choice,
 * dismissing or "إلغاء" keeps the current position. */
@Composable
private fun SurahPicker(current: Ayah, onPick: (surah: Int, ayah: Int) -> Unit) {
    // The selection starts at the current surah and lives only while the picker is open.
    var surah by remember { mutableStateOf(current.surah) }
    // Row tap only changes the selected surah; nothing is picked until a button is pressed.
    AlertDialog(
        onDismissRequest = { onPick(current.surah, current.ayah) },
        confirmButton = { TextButton(onClick = {}) {} },
        title = { Text("اختر سورة وآية", fontSize = 18.sp) },
        text = {
            Column(Modifier.height(420.dp)) {
                // Selected summary chip (read-out only; scroll to change).
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    // The summary follows the selected surah, showing its name and its ayah count.
                    Text(
                        "${Quran.name(surah)} · ${Quran.arabicDigits(Quran.ayahCount(surah))} آية",
                        color = getAccent(), fontSize = 14.sp,
                    )
                }
                // Scrollable surah list — tap one to switch into it.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // One row for each surah number from 1 to 114.
                    for (i in 1..114) {
                        val label = "${Quran.arabicDigits(i)}. ${Quran.name(i)}"
                        Text(
                            label,
                            fontSize = 15.sp,
                            color = if (i == surah) getAccent() else getFg(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { surah = i }
                                .background(
                                    if (i == surah) MaterialTheme.colorScheme.surfaceVariant
                                    else Color.Transparent
                                )
                                .padding(horizontal = 6.dp, vertical = 9.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Buttons always visible, outside the scroll.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { onPick(surah, 1) },
                        modifier = Modifier.weight(1f),
                    ) { Text("ابدأ", fontSize = 14.sp) }
                    OutlinedButton(
                        onClick = { onPick(current.surah, current.ayah) },
                        modifier = Modifier.weight(1f),
                    ) { Text("إلغاء", fontSize = 14.sp) }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

private fun ordinalValue(ordinal: State<Int>): Int = ordinal.value

private fun wordValue(word: State<Int>): Int = word.value

private fun marksValue(marks: State<List<Bookmarks.Mark>>): List<Bookmarks.Mark> = marks.value

private fun fontScaleValue(fontScale: State<Float>): Float = fontScale.value

private fun showNextValue(showNext: State<Boolean>): Boolean = showNext.value

private fun swipeReversedValue(swipeReversed: State<Boolean>): Boolean = swipeReversed.value

private fun alertSecondsValue(alertSeconds: State<Int>): Int = alertSeconds.value

private fun alertValue(alert: State<Mistake.Alert?>): Mistake.Alert? = alert.value

private fun returnToValue(returnTo: State<Int?>): Int? = returnTo.value

private fun sheetValue(sheet: MutableState<Sheet>): Sheet = sheet.value

private fun setSheet(sheet: MutableState<Sheet>, value: Sheet) {
    sheet.value = value
}

private fun voiceStatusValue(vs: State<VoiceEngine.Status>): VoiceEngine.Status = vs.value

private fun checkerInfoValue(ck: State<VoiceEngine.CheckerInfo>): VoiceEngine.CheckerInfo = ck.value

private fun listeningValue(listening: MutableState<Boolean>): Boolean = listening.value

private fun setListening(listening: MutableState<Boolean>, value: Boolean) {
    listening.value = value
}

private fun voiceWantedValue(voiceWanted: MutableState<Boolean>): Boolean = voiceWanted.value

private fun setVoiceWanted(voiceWanted: MutableState<Boolean>, value: Boolean) {
    voiceWanted.value = value
}

private fun layoutValue(layout: MutableState<TextLayoutResult?>): TextLayoutResult? = layout.value

private fun setLayout(layout: MutableState<TextLayoutResult?>, result: TextLayoutResult) {
    layout.value = result
}

private fun basmalaPxValue(basmalaPx: MutableState<Int>): Int = basmalaPx.value

private fun setBasmalaPx(basmalaPx: MutableState<Int>, value: Int) {
    basmalaPx.value = value
}

private fun toggleBookmark(marked: Boolean, ordinal: State<Int>) {
    val i = ordinalValue(ordinal)
    if (marked) Bookmarks.remove(i) else Bookmarks.add(i)
}

private fun flashValue(flash: State<Float>): Float = flash.value

/**
 * Flips listening on the button press. When listening, it stops the engine. Otherwise it checks
 * the microphone, mounts the recognizer's host view and starts the engine. When ensureMic returns
 * false, nothing changes.
 */
private fun toggleVoice(
    voice: VoiceEngine,
    ensureMic: () -> Boolean,
    ayah: Ayah,
    listening: MutableState<Boolean>,
    voiceWanted: MutableState<Boolean>
) {
    if (listeningValue(listening)) {
        voice.stop()
        setListening(listening, false)
    } else if (ensureMic()) {
        setVoiceWanted(voiceWanted, true)
        // With surah scoping on, the engine gets the whole current surah as (surah, 1, ayah
        // count); for example, a surah of 7 ayahs gives (surah, 1, 7). Otherwise it gets null.
        voice.start(if (Settings.scopeToSurah.value) Triple(ayah.surah, 1, Quran.ayahCount(ayah.surah)) else null)
        setListening(listening, true)
    }
}

/**
 * Section heading in the accent colour, with extra space above to separate groups.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        color = getAccent(), fontSize = 13.sp,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
    )
}

/** Consistent settings toggle; optional one-line note explaining what it does. */
@Composable
private fun Toggle(label: String, checked: Boolean, note: String? = null, onChange: (Boolean) -> Unit) {
    // The switch comes first in the row, so under right-to-left it sits at the right edge, before
    // the label.
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Switch(checked = checked, onCheckedChange = onChange)
        Spacer(Modifier.size(10.dp))
        Text(label, color = getFg(), fontSize = 14.sp)
    }
    // The note, when given, is shown below the row in dim, smaller text.
    if (note != null) Text(note, color = getDim(), fontSize = 11.sp, lineHeight = 18.sp, modifier = Modifier.padding(bottom = 4.dp))
}

/**
 * Settings row with a minus button, the current value and a plus button; the value arrives as
 * formatted text, and the callbacks decide the new value.
 */
@Composable private fun Stepper(
    label: String, value: String, onDec: () -> Unit, onInc: () -> Unit,
    note: String? = null,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = getFg(), fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        OutlinedButton(
            onClick = { onDec() },
            modifier = Modifier.size(44.dp, 36.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("−", fontSize = 18.sp)
        }
        Text(value, color = getDim(), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 10.dp))
        OutlinedButton(
            onClick = { onInc() },
            modifier = Modifier.size(44.dp, 36.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("+", fontSize = 18.sp)
        }
    }
    note?.let { Text(it, color = getDim(), fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp), lineHeight = 18.sp) }
}

/**
 * An about entry with a title and body; with a link, its first element is appended after a space
 * as underlined accent text that opens its second element as a URL.
 */
@Composable
private fun About(title: String, body: String, link: Pair<String, String>? = null) {
    Text(title, color = getFg(), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    // Without a link, the body is plain text and no annotated string is built.
    if (link == null) {
        Text(body, color = getDim(), fontSize = 12.sp, lineHeight = 21.sp)
        return
    }
    val accent = getAccent()
    // Keyed on link, body and accent, so a theme change rebuilds the link style in the new accent
    // colour.
    val annotated = remember(link, body, accent) {
        buildAnnotatedString {
            append(body)
            append(" ")
            withLink(
                LinkAnnotation.Url(
                    link.second,
                    styles = TextLinkStyles(
                        style = SpanStyle(color = accent, textDecoration = TextDecoration.Underline),
                    ),
                )
            ) { append(link.first) }
        }
    }
    Text(annotated, color = getDim(), fontSize = 12.sp, lineHeight = 21.sp)
}

@Composable
private fun AboutSheet(onClose: () -> Unit) {
    // The entries scroll inside the weighted Column, so the Done button below them always stays
    // visible.
    SheetFrame("حول التطبيق والمحرّك", onClose) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            About("تسميع", "يعرض آية واحدة، ويتابع من يقرأ من حفظه كلمةً كلمة، وينتقل عند آخر الآية، وينبّه إذا ابتعدت القراءة.")
            About(
                "نص المصحف",
                "من حزمة quran-json برسم المصحف، برخصة المشاع الإبداعي، نسب المصنف 4.0.",
                "نص الرخصة" to "https://creativecommons.org/licenses/by/4.0/",
            )
            About("المحرّك", "صفحة المحرّك في هذه النسخة بديل بسيط لا يتعرّف على الكلام، فلا يبلّغ عن موضع.")
        }
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("تم") }
    }
}

private fun copyAyah(context: Context, ayah: Ayah) {
    // The copied text is ayah.tanzil between two fixed characters, followed by the surah name and
    // the ayah number in Arabic digits inside square brackets.
    val text = "\uFD3F${ayah.tanzil}\uFD3E [${Quran.name(ayah.surah)}: ${Quran.arabicDigits(ayah.ayah)}]"
    // If the clipboard service is unavailable, the copy is silently skipped.
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return
    // Quran.label(ayah) is the clip's label and the formatted text is its content.
    cm.setPrimaryClip(ClipData.newPlainText(Quran.label(ayah), text))
    // From API 33 the system shows its own notice when the clipboard changes, so the toast appears
    // only on older versions.
    if (Build.VERSION.SDK_INT < 33) {
        Toast.makeText(context, "نُسخت الآية", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Maps the four known tracker states to Arabic labels; any other value is shown as it is.
 */
private fun trackerLabel(s: String): String = when (s) {
    "acquiring" -> "يبحث"
    "locked" -> "مُثبَّت"
    "lost" -> "فقد الموضع"
    "ambiguous" -> "غير متأكد"
    else -> s
}

/**
 * Shared dialog frame with no confirm button and a fixed 440 dp body. The body runs in
 * ColumnScope, so callers can give a scrolling part weight 1f and keep their buttons below it.
 */
@Composable
private fun SheetFrame(title: String, onClose: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        title = { Text(title, color = getFg(), fontSize = 16.sp) },
        text = {
            Column(
                modifier = Modifier.height(440.dp),
            ) { body() }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

@Composable
private fun SearchSheet(onPick: (Int) -> Unit, onClose: () -> Unit) {
    // The query is kept as state; the matches are recomputed whenever it changes, and a blank
    // query gives an empty list without calling Search.find.
    val query = remember { mutableStateOf("") }
    val matches = remember(query.value) { if (query.value.isBlank()) emptyList() else Search.find(query.value) }
    SheetFrame("بحث", onClose) {
        // The query state itself is passed down, so the text field can write back to it.
        SearchSheetContent(query, matches, onPick, onClose)
    }
}

/** Sheet content: a search field, a result count line, the scrollable list of matching
 *  verses and a close button. */
@Composable
private fun ColumnScope.SearchSheetContent(
    query: MutableState<String>,
    results: List<Search.Hit>,
    onPick: (Int) -> Unit,
    onDone: () -> Unit,
) {
    OutlinedTextField(
        value = query.value, modifier = Modifier.fillMaxWidth(),
        onValueChange = { query.value = it },
        singleLine = true, placeholder = { Text("بحث في السور والآيات") })
    // Three cases: a hint for a blank query, a no-results line, or the hit count in Arabic digits.
    val meta = if (query.value.isBlank()) "اكتب بدون تشكيل، فالبحث يتجاهله"
               else if (results.isEmpty()) "لا نتائج"
               else "${Quran.arabicDigits(results.size)} نتيجة"
    Text(meta, color = getDim(), fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        for (h in results) {
            // Tapping a hit passes its ordinal to onPick, which moves to it and closes the sheet.
            Column(Modifier.fillMaxWidth().clickable { onPick(h.ordinal) }.padding(vertical = 8.dp, horizontal = 4.dp)) {
                Text(Quran.label(h.ayah), color = getAccent(), fontSize = 12.sp)
                Text(h.ayah.display, color = getFg(), fontSize = 15.sp, fontFamily = getQuranFont(),
                     maxLines = 2, lineHeight = 30.sp)
            }
        }
    }
    OutlinedButton(onDone, Modifier.fillMaxWidth().padding(top = 8.dp),
        content = { Text("إغلاق") })
}
