/*
 * Defines the app's named colors and maps them onto a dark Material 3 color scheme, which
 * ImHungryTheme supplies to its content along with default typography.
 */
package agency.falah.imhungry.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Coral = Color(0xFF0A84FF)
val CoralDeep = Color(0xFF0060DF)
val CoralOn = Color.White
val Mint = Color(0xFF30D158)

/**
 * Brand.pageBackground reuses BgTop, so changing it affects both.
 */
val BgTop = Color(0xFF0B0D12)
val BgBottom = Color(0xFF10131A)
val SurfaceGlass = Color(0xFF161A22)
val SurfaceGlassHi = Color(0xFF1E232D)
val InkLight = Color(0xFFF1F3F7)
val Muted = Color(0xFF9AA4B2)
val OutlineDim = Color(0xFF262C37)

/**
 * Roles not passed here keep darkColorScheme's defaults, so only these slots use the custom
 * colors.
 */
private val DarkColors = darkColorScheme(
    primary = Coral,
    onPrimary = CoralOn,

    secondary = Mint,
    onSecondary = Color(0xFF04231A),

    background = BgTop,
    onBackground = InkLight,
    surface = SurfaceGlass,
    onSurface = InkLight,
    surfaceVariant = SurfaceGlassHi,
    onSurfaceVariant = Muted,

    error = Color(0xFFFF6B6B),
    onError = Color(0xFF2A0000),

    outline = OutlineDim,
)

@Composable
fun ImHungryTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = DarkColors,
        typography = Typography(),
        content = content,
    )
}
