package dev.solroto.tasmee

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The system check: opens the microphone with NativeMicTest and shows what it measured. */
class ProbeActivity : ComponentActivity() {
    private var result by mutableStateOf<NativeMicTest.Result?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.attach(this)
        lifecycleScope.launch { result = withContext(Dispatchers.IO) { NativeMicTest.run() } }
        setContent {
            TasmeeTheme {
                Column(
                    Modifier.safeDrawingPadding().padding(16.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("فحص الميكروفون", color = getFg(), fontSize = 18.sp)
                    val r = result
                    val lines = when {
                        r == null -> listOf("جارٍ الفحص…")
                        r.opened -> listOf(
                            "الميكروفون يعمل",
                            "معدّل العيّنات: ${Quran.arabicDigits(r.sampleRate)} هرتز",
                            "أعلى مستوى: ${"%.1f".format(r.peakDb)} dB",
                            "الإطارات: ${Quran.arabicDigits(r.frames)}",
                        )
                        else -> listOf("لم يُفتح الميكروفون", "الخطأ: ${r.error}")
                    }
                    lines.forEach { Text(it, color = if (r?.opened == false) BAD else getDim(), fontSize = 14.sp) }
                    Button(onClick = { finish() }, modifier = Modifier.fillMaxWidth()) { Text("رجوع") }
                }
            }
        }
    }
}
