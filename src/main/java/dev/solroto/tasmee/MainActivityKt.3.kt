package dev.solroto.tasmee

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.emptyList
import kotlin.text.isBlank

@Composable
private fun About(title: String, body: String, link: Pair<String, String>? = null) {
    Text(title, color = Fg, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    if (link == null) {
        Text(body, color = Dim, fontSize = 12.sp, lineHeight = 21.sp)
        return
    }
    val url = link.second
    val accent = Accent
    // The annotated string is rebuilt only when the link, body or accent colour changes.
    val annotated = remember(link, body, accent) {
        buildAnnotatedString {
            append(body)
            // The space separates the body text from the link text.
            append(" ")
            withLink(
                LinkAnnotation.Url(
                    url,
                    styles = TextLinkStyles(
                        style = SpanStyle(color = accent, textDecoration = TextDecoration.Underline),
                    ),
                )
            ) { append(link.first) }
        }
    }
    Text(annotated, color = Dim, fontSize = 12.sp, lineHeight = 21.sp)
}

private fun copyAyah(context: Context, ayah: Ayah) {
    // Builds the verse in ornate parentheses, followed by the surah name and the verse number in
    // Arabic digits.
    val text = "\uFD3F${ayah.tanzil}\uFD3E [${Quran.name(ayah.surah)}: ${Quran.arabicDigits(ayah.ayah)}]"
    // If the clipboard service is unavailable, nothing is copied and no toast appears.
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return
    cm.setPrimaryClip(ClipData.newPlainText(Quran.label(ayah), text))
    // Android 13 and later shows its own confirmation when the clipboard changes, so the toast is
    // only shown below that level to avoid a second notice.
    if (Build.VERSION.SDK_INT < 33) {
        Toast.makeText(context, "نُسخت الآية", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Unknown states are shown as their raw string.
 */
private fun trackerLabel(s: String): String = when (s) {
    "acquiring" -> "يبحث"
    "locked" -> "مُثبَّت"
    "lost" -> "فقد الموضع"
    "ambiguous" -> "غير متأكد"
    else -> s
}

@Composable
private fun SheetFrame(title: String, onClose: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    // With an empty confirm button the dialog has no buttons, so it closes only through
    // onDismissRequest. The fixed 440dp body height gives the LazyColumn a bounded height and
    // keeps the dialog from resizing as results change.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        title = { Text(title, color = Fg, fontSize = 16.sp) },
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
    var query by remember { mutableStateOf("") }
    // A blank query gives an empty list without calling Search.find. The result is recomputed only
    // when the query text changes.
    val matches = remember(query) { if (query.isBlank()) emptyList() else Search.find(query) }
    SheetFrame("بحث", onClose) {
        SearchField(query, { query = it })
        // The no-results message needs a non-blank query, so an empty field shows neither it nor a
        // count.
        if (query.isNotBlank() && matches.isEmpty()) {
            Text(
                "لا توجد نتائج للفظ „${query.trim()}”",
                color = Dim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 24.dp).fillMaxWidth(),
            )
        } else if (matches.isNotEmpty()) {
            Text("${Quran.arabicDigits(matches.size)} نتيجة", color = Dim, fontSize = 11.sp)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(matches) { ayah ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Surface)
                        .clickable { onPick(ayah.globalAyah) }
                        .padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AyahText(ayah.uthmani)
                    Text(Quran.label(ayah), color = Dim, fontSize = 10.sp)
                }
            }
        }
    }
}
