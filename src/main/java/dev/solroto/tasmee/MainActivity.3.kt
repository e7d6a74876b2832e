package dev.solroto.tasmee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A button's position in this list is the value stored by Settings.setFont, so reordering entries
 * changes which font each saved index selects.
 */
private val FONT_NAMES = listOf("عثماني", "بسيط", "عادي")

@Composable
fun SettingsSheet(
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
    // Read directly on each recomposition rather than remembered, so the counts below reflect
    // whatever the engine reports at that moment.
    val checker = VoiceEngine.nativeCheckerInfo()

    SheetFrame {
        // The scrolling column takes the weighted remaining height inside the sheet, so the done
        // button after it stays in view however long the list grows.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
        Section("الشاشة")
        // Each press moves the scale by 0.1; any limit is left to Settings.setFontScale. A scale
        // of 1.0 is shown as "×1.00".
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
        // Until Quran data is loaded the preview is an empty line; once loaded it shows surah 2,
        // ayah 2 in the current Quran font, so changing the font updates it.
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
            // Each button pairs a theme with its label, and the selected one is drawn in the
            // accent colour.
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
        // The sound, vibration and duration controls are hidden while alerts are off, but their
        // stored values are left untouched.
        if (alertOn) {
            Toggle("نغمة", checked = alertSound, onChange = { Settings.setAlertSound(it) })
            Toggle("اهتزاز", checked = alertVib, onChange = { Settings.setAlertVibrate(it) })
            // The duration moves in steps of one second, and the value is shown in Arabic digits.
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
        // The watch options only matter when a notification is sent, so they are hidden otherwise.
        if (notify) {
            Toggle(
                "إرسال أوائل الكلمات فقط",
                checked = watchShort,
                note = "حجم الخط على الساعة إعداد في الساعة نفسها أو في تطبيق Zepp، ولا يتحكّم فيه هذا التطبيق. النص الأقصر لا تقطعه البطاقة.",
                onChange = { Settings.setWatchShort(it) },
            )
            if (watchShort) {
                // The word count moves in steps of two; any bounds are left to
                // Settings.setWatchWords.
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
        // The snapshot is taken once, when the sheet enters composition, so the diagnostics shown
        // stay fixed while the sheet is open; reopen the sheet to see newer lines.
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
        // This sits outside the scrolling column on purpose, so closing never requires scrolling
        // to the end.
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("تم") }
    }
}
