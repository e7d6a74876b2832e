package dev.solroto.tasmee

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row with a label, a minus button, the current value and a plus button. It does not clamp
 * anything, so each caller keeps its own value inside its range.
 */
@Composable private fun Stepper(
    label: String, value: String, onLess: () -> Unit, onMore: () -> Unit,
    note: String? = null,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = getFg(), fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        OutlinedButton(
            onClick = { onLess() },
            modifier = Modifier.size(44.dp, 36.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("−", fontSize = 18.sp)
        }
        Text(value, color = getDim(), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 10.dp))
        OutlinedButton(
            onClick = { onMore() },
            modifier = Modifier.size(44.dp, 36.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("+", fontSize = 18.sp)
        }
    }
    // The note sits below the row at full width rather than inside it. When it is null, nothing is
    // drawn.
    note?.let { Text(it, color = getDim(), fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp), lineHeight = 18.sp) }
}

@Composable private fun SettingsSheet(
    checker: VoiceEngine.CheckerInfo,
    openProbe: () -> Unit,
    openAbout: () -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // Every setting is collected as state, so any change made through Settings recomposes the
    // sheet straight away.
    val fontScale by Settings.fontScale.collectAsState()
    val showNext by Settings.showNext.collectAsState()
    val theme by Settings.theme.collectAsState()
    val keepAwake by Settings.keepAwake.collectAsState()
    val swipeRev by Settings.swipeReversed.collectAsState()
    val mediaRev by Settings.mediaReversed.collectAsState()
    val autoAdv by Settings.autoAdvance.collectAsState()
    val scope by Settings.scopeToSurah.collectAsState()
    val alertOn by Settings.alertEnabled.collectAsState()
    val alertSound by Settings.alertSound.collectAsState()
    val alertVib by Settings.alertVibrate.collectAsState()
    val alertSecs by Settings.alertSeconds.collectAsState()
    val background by Settings.background.collectAsState()
    val notify by Settings.notify.collectAsState()
    val watchShort by Settings.watchShort.collectAsState()
    val watchWords by Settings.watchWords.collectAsState()
    SheetFrame("إعدادات", onClose) {
        SectionLabel("إظهار الكلمات")
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("حجم الخط", color = getFg(), fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Font scale moves in steps of 0.1 and is held at 0.5 or above. For example, 0.55
            // becomes 0.5, not 0.45.
            OutlinedButton(
                onClick = { Settings.setFontScale((fontScale - 0.1f).coerceAtLeast(0.5f)) },
                modifier = Modifier.size(44.dp, 40.dp), contentPadding = PaddingValues(0.dp),
            ) { Text("−", fontSize = 18.sp) }
            // The scale is shown as a truncated percent, so 1.25 displays as 125.
            Text("${(fontScale * 100).toInt()}٪", color = getDim(), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 10.dp))
            // The upper bound is 2, which displays as 200.
            OutlinedButton(
                onClick = { Settings.setFontScale((fontScale + 0.1f).coerceAtMost(2f)) },
                modifier = Modifier.size(44.dp, 40.dp), contentPadding = PaddingValues(0.dp),
            ) { Text("+", fontSize = 18.sp) }
        }
        SettingRow("آية تالية (غير مصغّرة) بلون معتم", showNext) { Settings.setShowNext(it) }
        SectionLabel("المظهر")
        SegmentedRow(
            current = theme,
            options = listOf(Theme.SYSTEM to "تلقائي", Theme.LIGHT to "فاتح", Theme.DARK to "داكن"),
            onPick = { Settings.setTheme(it) },
        )
        ColorPicker(theme)
        SettingRow("إبقاء الشاشة مضاءة", keepAwake) { Settings.setKeepAwake(it) }
        SectionLabel("الإيماءات والتصفح")
        SettingRow("عكس الإيماءات (السحب يمينًا للتالي)", swipeRev) { Settings.setSwipeReversed(it) }
        SettingRow("عكس مفاتيح الصوت (صوت − للتالي)", mediaRev) { Settings.setMediaReversed(it) }
        SettingRow("القراءة المتصلة تلقائيًا", autoAdv) { Settings.setAutoAdvance(it) }
        SettingRow("تكرار السورة فقط عند الإبطاء", scope) { Settings.setScopeToSurah(it) }
        SectionLabel(if (isTv(ctx)) "إنذار الوقت" else "إنذار الوقت (على الهاتف)")
        SettingRow("تنبيه بعد القراءة لوقت محدد", alertOn) { Settings.setAlertEnabled(it) }
        // The alert options below are shown only while the alert is enabled.
        if (alertOn) {
            SettingRow("صوت التنبيه", alertSound) { Settings.setAlertSound(it) }
            if (isTv(ctx)) {
                SettingRow("اهتزاز التنبيه", alertVib) { Settings.setAlertVibrate(it) }
            } else {
                SettingRow("اهتزاز التنبيه", alertVib) { Settings.setAlertVibrate(it) }
            }
            // Seconds move in steps of 15 within the range 0 to 7200, which is two hours. For
            // example, 7195 + 15 is clamped to 7200, and 10 − 15 is clamped to 0.
            Stepper("إنذار بعد", "$alertSecs ث",
                onLess = { Settings.setAlertSeconds((alertSecs - 15).coerceAtLeast(0)) },
                onMore = { Settings.setAlertSeconds((alertSecs + 15).coerceAtMost(7200)) },
                note = "يُنبِّه إذا توقّفت القراءة $alertSecs ثانية بعد بدئها — مثلًا 0 للتنبيه فور التوقّف، وفوق مدّة الصلاة (600–900 ث) إذا كنت تصلّي أثناء الجلسة، والحدّ الأقصى ساعتان.")
            // A value of 0 alerts the moment reading stops, so an extra note is shown to explain
            // that.
            if (alertSecs <= 0) {
                Text(
                    "يُنبِّه فور التوقّف عن القراءة، حتى أثناء التلاوة البطيئة المتقطّعة — ضع ${300} للانتظار قليلًا. الإيقاف مؤقّتًا لا يُحتسب توقّفًا.",
                    color = getDim(), fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        // Background playback, notification controls and the short-segment check are offered only
        // when the device is not a TV.
        if (!isTv(ctx)) {
            SettingRow("تشغيل القراءة في الخلفية", background) { Settings.setBackground(it) }
            SettingRow("أزرار وإشعار التحكّم بالإشعارات", notify) { Settings.setNotify(it) }
            SettingRow("التحقّق من نطق الآية: المدّة الأدنى", watchShort) { Settings.setWatchShort(it) }
            if (watchShort) {
                // The word threshold moves in steps of 1 within the range 2 to 30.
                Stepper("تجاهل المقاطع دون", "$watchWords كلمة",
                    onLess = { Settings.setWatchWords((watchWords - 1).coerceAtLeast(2)) },
                    onMore = { Settings.setWatchWords((watchWords + 1).coerceAtMost(30)) },
                    note = "المقطع الأقصر من هذا يُعدّ قراءة جديدة لا تكرارًا. رفعه يجعل مسح الكلمة خلال الصلاة رجوعًا للتكرار. الافتراضي: ١٠")
            }
        }
        SectionLabel("التسميع الحي")
        SettingsGroup(modifier = Modifier.padding(bottom = 8.dp)) {
            SettingsRow("مُتحقِّق الصوت", subtitle = checker.description) { openProbe() }
        }
        // The about entry is hidden on TV.
        if (!isTv(ctx)) {
            SectionLabel("عن تسميع")
            SettingsGroup(modifier = Modifier.padding(bottom = 8.dp)) {
                SettingsRow("فضل الله عليكم") { openAbout() }
            }
        }
    }
}
