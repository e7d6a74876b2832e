package dev.solroto.tasmee

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sheet listing surahs 1 to 114. Tapping a row only changes the pending choice; onPick(surah,
 * ayah) fires only from the button or a dismiss.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun SurahPicker(current: Ayah, onPick: (Int, Int) -> Unit) {
  // remember has no key, so the choice survives recomposition but will not follow a new current
  // while the sheet stays open.
  var surah by remember { mutableStateOf(current.surah) }

  // Dismissing the sheet keeps the current place.
  ModalBottomSheet(onDismissRequest = { onPick(current.surah, current.ayah) }, containerColor = Color(0xFFFFFEFA), dragHandle = null) {
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
      Text("اختر سورة", fontSize = 20.sp, color = GreenInk, modifier = Modifier.padding(bottom = 10.dp))
      // Capped at 440dp and scrolled so the 114 rows don't push the button off the sheet.
      Column(
        Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        (1..114).forEach { s ->
          val name = Quran.surahName(s)
          val selected = s == surah
          // background and clickable come before padding, so the tint and tap area cover the
          // padded row.
          Row(
            Modifier.fillMaxWidth()
              .background(if (selected) GreenTint else Color.Transparent, RoundedCornerShape(10.dp))
              .clickable { surah = s }
              .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Fixed width keeps names aligned for one- to three-digit numbers.
            Text("$s", fontFamily = FontFamily.SansSerif, fontSize = 12.sp, color = Color(0xFF7A7368), modifier = Modifier.width(32.dp))
            Text(name.ar, fontSize = 18.sp, color = GreenInk, modifier = Modifier.weight(1f))
            Text(name.en, fontFamily = FontFamily.SansSerif, fontSize = 12.sp, color = Color(0xFF7A7368))
          }
        }
      }
      Spacer(Modifier.height(14.dp))
      Button(
        // Picking the surah you're already in keeps your place; any other
        // surah starts at its first ayah.
        onClick = { if (surah == current.surah) onPick(current.surah, current.ayah) else onPick(surah, 1) },
        colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth().height(50.dp),
      ) {
        val name = Quran.surahName(surah)
        // Must match the onClick rule: "continue at ayah N" versus "from ayah 1".
        val isCurrent = surah == current.surah
        Text(
          if (isCurrent) "${name.ar}  ·  متابعة ${current.ayah}" else "${name.ar}  ·  من آية 1",
          fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}
