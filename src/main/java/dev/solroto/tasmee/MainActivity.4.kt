package dev.solroto.tasmee

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

// Sheet of saved marks, with a confirmation dialog for clearing them all.
@Composable
private fun MarksSheet(marks: List<Bookmarks.Mark>, current: Int, onPick: (Int) -> Unit, onClose: () -> Unit) {
    // The state object itself is kept, not just its value, so MarksSheetBody can raise the dialog
    // while this function reads and lowers the same flag.
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    SheetFrame("العلامات", onClose) {
        MarksSheetBody(marks, onPick, current, onClose, confirmClearState)
    }
    // Marks are removed only by the confirm button. Cancel or dismissing the dialog just lowers
    // the flag. The count shown comes from the marks passed in.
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
            text = { Text("ستُحذف جميع العلامات (${Quran.arabicDigits(marks.size)})، ولا يمكن التراجع عن ذلك.", color = dim, fontSize = 14.sp, lineHeight = 22.sp) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
