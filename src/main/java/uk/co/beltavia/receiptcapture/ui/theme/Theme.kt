package uk.co.beltavia.receiptcapture.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Navy = Color(0xFF123B5D)
private val Teal = Color(0xFF1A9DAA)

/**
 * Light scheme pins its on-colours explicitly; the dark scheme sets only four colours, so
 * everything else there comes from Material 3 defaults.
 */
private val LightColours = lightColorScheme(
    primary = Navy,
    onPrimary = Color.White,
    secondary = Teal,
    onSecondary = Color.White,
    background = Color(0xFFF6F8FA),
    surface = Color.White,
    onSurface = Color(0xFF17212A),
)

private val DarkColours = darkColorScheme(
    primary = Color(0xFF8FC8E8),
    secondary = Color(0xFF72D4DC),
    background = Color(0xFF10171D),
    surface = Color(0xFF182129),
)

@Composable
fun BeltaviaReceiptTheme(content: @Composable () -> Unit) {
    // The scheme follows the system dark setting alone, with no in-app override.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColours else LightColours,
        content = content,
    )
}
