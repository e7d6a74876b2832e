package dev.solroto.tasmee

import android.content.Intent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

private val HERE = Color(0xFFCC8A00)
private val WARN = Color(0xFFB4690E)
private val BAD = Color(0xFFD13438)

@Composable
private fun Screen(voice: VoiceEngine, ensureMic: () -> Boolean) {
    val ordinal by Position.ordinal.collectAsState()
    val word by Position.word.collectAsState()
    val ayah = remember(ordinal) { Quran.at(ordinal) }
    val page = remember(ordinal) { Parts.page(ordinal) }
    val marks by Bookmarks.all.collectAsState()
    // This is recomputed when either the ayah or the bookmark list changes.
    val marked = remember(ordinal, marks) { marks.any { it.ordinal == ordinal } }
    val fontScale by Settings.fontScale.collectAsState()
    val showNext by Settings.showNext.collectAsState()
    val swipeReversed by Settings.swipeReversed.collectAsState()
    val alertSeconds by Settings.alertSeconds.collectAsState()
    val alert by Mistake.current.collectAsState()
    val returnTo by Position.returnTo.collectAsState()
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val vs by voice.status.collectAsState()
    val ck by voice.checker.collectAsState()
    // Drives the listen button's label and colour.
    var listening by remember { mutableStateOf(false) }
    // While set, the recognizer's host view is mounted.
    var voiceWanted by remember { mutableStateOf(false) }

    // An alert clears itself after the configured number of seconds.
    LaunchedEffect(alert) {
        if (alert != null) {
            // This converts seconds to milliseconds as a Long, so 3 gives 3000. A new alert
            // restarts this effect and cancels the pending clear.
            delay(alertSeconds * 1000L)
            Mistake.clear()
        }
    }

    // The ayah text, with the current word picked out.
    val fg = getFg()
    val wordStarts = ayah.wordStarts
    val styled = remember(ordinal, word, fg) {
        buildAnnotatedString {
            append(ayah.display)
            // The base colour covers the whole ayah first, so the word's span then overrides it.
            addStyle(SpanStyle(color = fg), 0, ayah.display.length)
            val starts = wordStarts
            // The word number is 1-based, and 0 or an out-of-range value highlights nothing. For
            // example, word 3 uses starts[2].
            if (word in 1..starts.size) {
                val s = starts[word - 1]
                // The highlight starts at the word's start and runs for the length of the matching
                // shown word, so both lists must follow the same word order.
                addStyle(SpanStyle(color = HERE), s, s + ayah.shown[word - 1].word.length)
            }
        }
    }

    // Keep the highlighted word in view: report the laid-out text, then scroll
    // so the word's line sits in the middle of the area.
    val scroll = rememberScrollState()
    // These are keyed on ordinal, so a new ayah drops the previous layout and basmala height
    // before they can steer the scroll.
    var layout by remember(ordinal) { mutableStateOf<TextLayoutResult?>(null) }
    val basmala = remember(ayah.surah) { Quran.basmala(ayah.surah) }
    val basmalaShown = ayah.ayah == 1 && basmala != null
    var basmalaPx by remember(ordinal) { mutableStateOf(0) }
    // A new ayah always starts at the top.
    LaunchedEffect(ordinal) { scroll.scrollTo(0) }
    // This reruns when the word moves, a new layout arrives, the scroll range changes or the
    // basmala is measured, since each one shifts the target.
    LaunchedEffect(word, layout, scroll.maxValue, basmalaPx) {
        val l = layout ?: return@LaunchedEffect
        // A word of 0 means none is highlighted, and a maxValue of 0 means the text fits with
        // nothing to scroll.
        if (word <= 0 || scroll.maxValue == 0) return@LaunchedEffect
        val len = l.layoutInput.text.length
        // An empty text must end here, because coerceIn(0, len - 1) below would get a maximum of
        // -1 and throw.
        if (len == 0) return@LaunchedEffect
        // A word past the known starts leaves the scroll where it is.
        val start = wordStarts.getOrNull(word - 1) ?: return@LaunchedEffect
        val line = l.getLineForOffset(start.coerceIn(0, len - 1))
        // The middle of the word's line in the laid-out text.
        val center = ((l.getLineTop(line) + l.getLineBottom(line)) / 2).toInt()
        // The basmala sits above the ayah in the same scrolled column, so its height is added. For
        // example, a line centre of 300 px under a 120 px basmala gives a target of 420.
        val target = center + if (basmalaShown) basmalaPx else 0
        // This puts the target at mid-viewport, clamped to the scroll range. For example, a target
        // of 420 with an 800 px viewport asks for -20 and scrolls to 0.
        scroll.animateScrollTo((target - scroll.viewportSize / 2).coerceIn(0, scroll.maxValue))
    }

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
            Column(modifier = Modifier.clickable { sheet = Sheet.Picker }) {
                Text(Quran.label(ayah), color = getFg(), fontSize = 15.sp)
                Text(remember(ordinal) { Parts.label(ordinal) }, color = getDim(), fontSize = 11.sp)
            }
            // The spacer pushes the four controls to the far end of the header.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { sheet = Sheet.Search }) { Icon(painterResource(R.drawable.ic_search_25), "بحث") }
            IconButton(onClick = { sheet = Sheet.Marks }) {
                // The list icon is dimmed while there are no bookmarks.
                Icon(Icons.AutoMirrored.Filled.List, "العلامات", tint = if (marks.isEmpty()) getDim() else getFg())
            }
            // This toggles a bookmark on the current ayah.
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
        // The weight gives the text panel all the height left over, so the header, preview, status
        // and button keep their natural size.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(WARN.copy(alpha = flash * 0.16f), RoundedCornerShape(18.dp))
                .pointerInput(ordinal) {
                    // The gesture block is keyed on ordinal, so a long press copies the ayah now
                    // shown and not one captured earlier.
                    detectTapGestures(onLongPress = {
                        copyAyah(context, ayah)
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    })
                }
                .pointerInput(swipeReversed) {
                    // Drags shorter than 56 dp in either direction do nothing. The sum is reset on
                    // start, end and cancel, so one swipe never carries into the next.
                    val threshold = 56.dp.toPx()
                    var dx = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dx = 0f },
                        onHorizontalDrag = { _, dragAmount -> dx += dragAmount },
                        onDragEnd = {
                            // Commit on finger lift; the swipe direction is a setting.
                            val forward = if (swipeReversed) dx <= -threshold else dx >= threshold
                            val backward = if (swipeReversed) dx >= threshold else dx <= -threshold
                            when {
                                // With the setting off, a rightward drag goes forward. With it on,
                                // a leftward drag does.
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
            Column(
                modifier = Modifier.verticalScroll(scroll),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (basmalaShown) {
                    Text(
                        basmala,
                        color = getFg(),
                        fontSize = (24 * fontScale).sp,
                        fontFamily = getQuranFont(),
                        textAlign = TextAlign.Center,
                        lineHeight = (52 * fontScale).sp,
                        modifier = Modifier.fillMaxWidth().onSizeChanged { basmalaPx = it.height }
                            .padding(bottom = 6.dp),
                    )
                }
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
                    // The tracker and its confidence are shown only when a tracker is reported.
                    // Confidence has two decimals, so 0.876 shows as 0.88.
                    val track = if (vs.tracker.isNotEmpty()) {
                        " · ${trackerLabel(vs.tracker)} ${"%.2f".format(vs.confidence)}"
                    } else ""
                    "يستمع$track · أخطاء ${Quran.arabicDigits(ck.seen)}"
                }
                VoiceEngine.State.ERROR -> "خطأ: ${vs.detail}"
                else -> ""
            }
            val color = when (vs.state) {
                // A locked tracker is drawn in the accent colour, and any other listening state
                // uses the highlight colour.
                VoiceEngine.State.LISTENING -> if (vs.tracker == "locked") getAccent() else HERE
                VoiceEngine.State.ERROR -> BAD
                else -> getDim()
            }
            Text(text, color = color, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp))
        }

        // The listen button, with the page number on the left.
        Box(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = {
                    if (listening) {
                        voice.stop()
                        listening = false
                    } else if (ensureMic()) {
                        voiceWanted = true
                        // Recitation starts from the ayah shown at the moment of the click.
                        voice.start(ayah)
                        listening = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (listening) "إيقاف الاستماع" else "ابدأ التسميع",
                    color = if (listening) HERE else getDim(),
                    fontSize = 14.sp,
                )
            }
            // Absolute alignment and padding keep the page number on the physical left, even under
            // a right-to-left layout.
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

    when (sheet) {
        Sheet.Picker -> SurahPicker(ayah) { surah, ayah ->
            if (surah > 0 && Quran.ordinalOf(surah, ayah) != ordinal) Position.goTo(surah, ayah)
            sheet = null
        }
        Sheet.Search -> SearchSheet(onSelect = { Position.set(it); sheet = null }) { sheet = null }
        Sheet.Marks -> MarksSheet(marks, ordinal, onSelect = { Position.set(it); sheet = null }) { sheet = null }
        Sheet.Settings -> SettingsSheet(voice.checker.collectAsState().value, onProbe = {
            context.startActivity(Intent(context, ProbeActivity::class.java))
            sheet = null }, onAbout = { sheet = Sheet.About }) { sheet = null }
        Sheet.About -> AboutSheet { sheet = null }
        null -> {}
    }
}
