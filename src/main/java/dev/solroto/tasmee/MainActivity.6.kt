package dev.solroto.tasmee

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Surah picker dialog. Tapping a row selects that surah; "ابدأ" confirms the choice,
 * dismissing or "إلغاء" keeps the current position. */
@Composable
private fun SurahPicker(current: Ayah, onPick: (surah: Int, ayah: Int) -> Unit) {
    // Seeded from current.surah only on first composition; a later change to current does not
    // reset the selection while the dialog stays shown.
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
                    Text(
                        "${Quran.name(surah)} · ${Quran.arabicDigits(Quran.ayahCount(surah))} آية",
                        color = accent, fontSize = 14.sp,
                    )
                }
                // Scrollable surah list — tap one to switch into it.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Surah numbers are 1-based and inclusive, so 114 rows are listed.
                    for (i in 1..114) {
                        val label = "${Quran.arabicDigits(i)}. ${Quran.name(i)}"
                        // Padding is applied last, so the whole padded, full-width row is both
                        // tappable and highlighted.
                        Text(
                            label,
                            fontSize = 15.sp,
                            color = if (i == surah) accent else fg,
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
                // The list above takes weight(1f) of the 420dp column, leaving this gap and the
                // buttons a fixed height below it.
                Spacer(Modifier.height(8.dp))
                // Buttons always visible, outside the scroll.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Always starts at ayah 1 of the selected surah, even if it equals
                    // current.surah, so the current ayah is dropped.
                    OutlinedButton(
                        onClick = { onPick(surah, 1) },
                        modifier = Modifier.weight(1f),
                    ) { Text("ابدأ", fontSize = 14.sp) }
                    // Same call as dismissing: the caller always gets onPick back and must treat
                    // the unchanged position as a cancel.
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
