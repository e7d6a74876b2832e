package dev.solroto.tasmee

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    if (marks.isEmpty()) {
        // This uses the same weight as the list, so the note is centred in that space and the
        // footer keeps its place when the sheet is empty.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0644\u0627\u0645\u0627\u062a \u0628\u0639\u062f.\n\u0627\u0633\u062a\u062e\u062f\u0645 \u0632\u0631\u0651 \u0627\u0644\u0639\u0644\u0627\u0645\u0629 \u0645\u0646 \u0627\u0644\u0634\u0627\u0634\u0629.",
                color = dim,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
        }
    } else {
        // Weight gives the list the space left above the footer, and the list scrolls inside it,
        // so a long list never pushes the buttons off the sheet.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            for (m in marks) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only this column is clickable, so tapping the remove button beside it never
                    // also picks the mark.
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable { onPick(m.ordinal) }
                            .padding(horizontal = 4.dp, vertical = 6.dp)
                    ) {
                        // The currently selected mark is drawn in the accent colour.
                        Text(
                            Quran.label(m.ayah),
                            color = if (m.ordinal == current) accent else fg,
                            fontSize = 14.sp,
                        )
                        Text(
                            m.ayah.display,
                            color = dim,
                            fontSize = 12.sp,
                            fontFamily = quranFont,
                            maxLines = 1,
                        )
                    }
                    // A single mark is removed at once, while clearing all of them only sets
                    // confirmClear and waits for confirmation.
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
        // The button is hidden when there is nothing to clear. The close button then fills the row
        // alone, since weight splits the width among the buttons present.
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
