package dev.solroto.tasmee

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading .value here during composition subscribes the calling composable, so it recomposes when
 * that state changes.
 */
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

/**
 * Only non-null results are stored, so the state stays null until the first text layout arrives.
 */
private fun setLayout(layout: MutableState<TextLayoutResult?>, result: TextLayoutResult) {
    layout.value = result
}

private fun basmalaPxValue(basmalaPx: MutableState<Int>): Int = basmalaPx.value

private fun setBasmalaPx(basmalaPx: MutableState<Int>, value: Int) {
    basmalaPx.value = value
}

/**
 * marked is the current state: a marked ayah is removed, an unmarked one added, keyed by the
 * ordinal read at tap time.
 */
private fun toggleBookmark(marked: Boolean, ordinal: State<Int>) {
    val i = ordinalValue(ordinal)
    if (marked) Bookmarks.remove(i) else Bookmarks.add(i)
}

private fun flashValue(flash: State<Float>): Float = flash.value

private fun toggleVoice(
    voice: VoiceEngine,
    ensureMic: () -> Boolean,
    ayah: Ayah,
    listening: MutableState<Boolean>,
    voiceWanted: MutableState<Boolean>
) {
    // Stopping clears only listening; voiceWanted is left as it was.
    if (listeningValue(listening)) {
        voice.stop()
        setListening(listening, false)
    } else if (ensureMic()) {
        setVoiceWanted(voiceWanted, true)
        // With scopeToSurah on, the range spans the current surah from ayah 1 to its last, e.g. a
        // 7-ayah surah gives (surah, 1, 7); otherwise null passes no range.
        voice.start(if (Settings.scopeToSurah.value) Triple(ayah.surah, 1, Quran.ayahCount(ayah.surah)) else null)
        setListening(listening, true)
    }
}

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
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.padding(vertical = 2.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Switch(checked = checked, onCheckedChange = onChange)
        Spacer(Modifier.size(10.dp))
        Text(label, color = getFg(), fontSize = 14.sp)
    }
    // Without a note no second line or its bottom padding is added.
    if (note != null) Text(note, color = getDim(), fontSize = 11.sp, lineHeight = 18.sp, modifier = Modifier.padding(bottom = 4.dp))
}
