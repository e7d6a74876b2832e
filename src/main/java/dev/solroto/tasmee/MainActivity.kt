package dev.solroto.tasmee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * Fixed colors, identical in light and dark themes.
 */
private val HERE = Color(0xFFCC8A00)
private val WARN = Color(0xFFB4690E)
/**
 * Same hue as WARN at alpha 0x22, about 13% opacity (34/255), for a faint backdrop.
 */
private val WARNBG = Color(0x22B4690E)
internal val BAD = Color(0xFFD13438)

/**
 * Only the listed roles are set; all others keep Material defaults.
 */
internal val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF4EC98A), onPrimary = Color(0xFF07090C),
    background = Color(0xFF07090C), onBackground = Color(0xFFF2F5F8),
    surface = Color(0xFF10161D), onSurface = Color(0xFFF2F5F8),
    onSurfaceVariant = Color(0xFF8893A0), outline = Color(0xFF2A333D),
)
internal val LightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF1E7A4F), onPrimary = Color(0xFFFFFFFF),
    background = Color(0xFFFBFAF6), onBackground = Color(0xFF14181C),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF14181C),
    onSurfaceVariant = Color(0xFF616B76), outline = Color(0xFFD5DAE0),
)

// خطوط المصحف المحمّلة من موارد التطبيق.
private val FontAmiri = FontFamily(Font(R.font.amiri_quran))
private val FontScheherazade = FontFamily(Font(R.font.scheherazade_new))
private val FontNaskh = FontFamily(Font(R.font.noto_naskh_arabic))
/**
 * Order must match getQuranFont: index 0 Amiri, 1 Scheherazade, 2 Noto Naskh.
 */
val FONT_NAMES = listOf("أميري قرآن", "شهرزاد", "نوتو نسخ")

/**
 * Reads the active scheme, so it follows light or dark.
 */
@Composable internal fun getFg() = MaterialTheme.colorScheme.onBackground
@Composable internal fun getDim() = MaterialTheme.colorScheme.onSurfaceVariant
@Composable private fun getAccent() = MaterialTheme.colorScheme.primary

// رقم الخط في الإعدادات: 1 شهرزاد، 2 نوتو نسخ، وغير ذلك أميري.
@Composable private fun getQuranFont(): FontFamily = when (Settings.font.collectAsState().value) {
    // collectAsState subscribes to Settings.font, so changing the font recomposes callers with the
    // new family.
    1 -> FontScheherazade; 2 -> FontNaskh; else -> FontAmiri
}

@Composable
internal fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("جارٍ فتح المصحف…", color = getDim(), fontSize = 16.sp) }
}
