/*
 * Builds a dark Material 3 color scheme from the Pb palette and a typography set from PbType
 * styles; PartyBotTheme installs both around its content, so any descendant reads them through
 * MaterialTheme.
 */
package com.dorribex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * No light scheme exists, so the app uses these dark colors in every system mode.
 */
private val PbColors = darkColorScheme(
    primary = Pb.cyan,
    onPrimary = Pb.bg,
    secondary = Pb.magenta,
    tertiary = Pb.amber,
    background = Pb.bg,
    onBackground = Pb.ice,
    surface = Pb.surface,
    onSurface = Pb.ice,
    surfaceVariant = Pb.surfaceHi,
    onSurfaceVariant = Pb.dim,
    error = Pb.danger,
    outline = Pb.edge,
)

/**
 * Typography slots not set here, such as bodySmall, keep the Material 3 defaults.
 */
private val PbTypography = Typography(
    titleLarge = PbType.display(26),
    titleMedium = PbType.mono(18, FontWeight.SemiBold),
    bodyLarge = PbType.sans(16),
    bodyMedium = PbType.sans(14),
    labelLarge = PbType.mono(13, FontWeight.Medium),
    labelSmall = PbType.mono(11),
)

@Composable
fun PartyBotTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PbColors, typography = PbTypography, content = content)
}
