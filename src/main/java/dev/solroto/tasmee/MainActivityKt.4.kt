package dev.solroto.tasmee

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Sheet content: a search field, a result count line, the scrollable list of matching
 *  verses and a close button. */
@Composable
private fun ColumnScope.searchSheetContent(
    query: MutableState<String>,
    results: List<Search.Hit>,
    onPick: (Int) -> Unit,
    onDone: () -> Unit,
) {
    OutlinedTextField(
        value = query.value, modifier = Modifier.fillMaxWidth(),
        onValueChange = { query.value = it },
        singleLine = true, placeholder = { Text("بحث في السور والآيات") })
    val qRaw = query.value
    // The blank check comes first, so an empty list under a blank query shows the hint rather than
    // the no-results line.
    val meta = if (qRaw.isBlank()) "اكتب بدون تشكيل، فالبحث يتجاهله"
               else if (results.isEmpty()) "لا نتائج"
               else "${Quran.arabicDigits(results.size)} نتيجة"
    Text(meta, color = getDim(), fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
    // weight(1f) gives the list only the height left after the field, count line and button, so
    // the close button stays visible however many hits there are. This is why the function extends
    // ColumnScope.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        for (h in results) {
            // The callback gets the hit's ordinal, not the ayah.
            Column(Modifier.fillMaxWidth().clickable { onPick(h.ordinal) }.padding(vertical = 8.dp, horizontal = 4.dp)) {
                Text(Quran.label(h.ayah), color = getAccent(), fontSize = 12.sp)
                // Long verses are clipped to two lines here.
                Text(h.ayah.display, color = getFg(), fontSize = 15.sp, fontFamily = getQuranFont(),
                     maxLines = 2, lineHeight = 30.sp)
            }
        }
    }
    OutlinedButton(onDone, Modifier.fillMaxWidth().padding(top = 8.dp),
        content = { Text("إغلاق") })
}
