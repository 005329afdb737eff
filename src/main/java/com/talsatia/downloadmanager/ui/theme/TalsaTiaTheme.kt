/*
 * Defines one Material 3 color scheme per theme style plus a single shared light scheme, and picks
 * one of them for the MaterialTheme that wraps the given content. The composable resolves the
 * style from its id, decides dark or light from the mode string, then selects the scheme from both
 * results.
 */
package com.talsatia.downloadmanager.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The fullest dark scheme; the other dark schemes set fewer roles and leave the rest at
 * darkColorScheme's defaults.
 */
private val ObsidianFlagshipScheme = darkColorScheme(
    primary = Color(0xFF818CF8),
    onPrimary = Color(0xFF0F172A),
    primaryContainer = Color(0xFF312E81),
    onPrimaryContainer = Color(0xFFE0E7FF),
    secondary = Color(0xFF38BDF8),
    onSecondary = Color(0xFF0C4A6E),
    secondaryContainer = Color(0xFF075985),
    onSecondaryContainer = Color(0xFFE0F2FE),
    tertiary = Color(0xFF34D399),
    background = Color(0xFF07080C),
    onBackground = Color(0xFFF8FAFC),
    surface = Color(0xFF0E1017),
    onSurface = Color(0xFFF8FAFC),
    surfaceVariant = Color(0xFF141722),
    onSurfaceVariant = Color(0xFF94A3B8),
    outline = Color(0xFF282A36),
    outlineVariant = Color(0xFF1F2937)
)

private val ClassicDarkScheme = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = Color(0xFF002538),
    primaryContainer = Color(0xFF004B6F),
    onPrimaryContainer = Color(0xFFC7E7FF),
    secondary = Color(0xFF81C784),
    tertiary = Color(0xFFFFB74D),
    background = Color(0xFF0E141B),
    surface = Color(0xFF151E28),
    surfaceVariant = Color(0xFF1E2A38)
)

private val MetroDarkScheme = darkColorScheme(
    primary = Color(0xFF00E5FF),
    onPrimary = Color(0xFF002024),
    primaryContainer = Color(0xFF004F58),
    onPrimaryContainer = Color(0xFF97F0FF),
    secondary = Color(0xFF7C4DFF),
    tertiary = Color(0xFFFF4081),
    background = Color(0xFF06080C),
    surface = Color(0xFF0D1117),
    surfaceVariant = Color(0xFF161B22)
)

private val MaterialEmeraldScheme = darkColorScheme(
    primary = Color(0xFF69F0AE),
    onPrimary = Color(0xFF00391D),
    primaryContainer = Color(0xFF00522C),
    onPrimaryContainer = Color(0xFF86F8C6),
    secondary = Color(0xFF80D8FF),
    tertiary = Color(0xFFFFD54F),
    background = Color(0xFF0B1210),
    surface = Color(0xFF131D1A),
    surfaceVariant = Color(0xFF1C2A25)
)

/**
 * Light scheme shared by CLASSIC_IDM, METRO_DARK and MATERIAL_DYNAMIC; roles not set here keep
 * lightColorScheme's defaults.
 */
private val ClassicLightScheme = lightColorScheme(
    primary = Color(0xFF0277BD),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB3E5FC),
    onPrimaryContainer = Color(0xFF001F2A),
    secondary = Color(0xFF2E7D32),
    tertiary = Color(0xFFEF6C00)
)

@Composable
fun TalsaTiaTheme(
    styleId: String = MdmThemeStyle.OBSIDIAN_FLAGSHIP.id,
    mode: String = "dark",
    content: @Composable () -> Unit
) {
    val style = MdmThemeStyle.fromId(styleId)
    // Mode matches case-insensitively; any other value, such as "system", counts as dark for
    // OBSIDIAN_FLAGSHIP and METRO_DARK whatever the device setting, and otherwise follows
    // isSystemInDarkTheme().
    val isDark = when (mode.lowercase()) {
        "dark" -> true
        "light" -> false
        else -> style == MdmThemeStyle.OBSIDIAN_FLAGSHIP ||
                style == MdmThemeStyle.METRO_DARK ||
                isSystemInDarkTheme()
    }

    // OBSIDIAN_FLAGSHIP never gets a light scheme: mode "light" with styleId "metro" yields
    // ClassicLightScheme, while "light" with "obsidian" still yields ObsidianFlagshipScheme.
    val colorScheme = if (!isDark && style != MdmThemeStyle.OBSIDIAN_FLAGSHIP) {
        ClassicLightScheme
    } else {
        // This when covers every MdmThemeStyle entry with no else branch, so a new enum entry
        // needs its own branch here.
        when (style) {
            MdmThemeStyle.OBSIDIAN_FLAGSHIP -> ObsidianFlagshipScheme
            MdmThemeStyle.CLASSIC_IDM -> ClassicDarkScheme
            MdmThemeStyle.METRO_DARK -> MetroDarkScheme
            MdmThemeStyle.MATERIAL_DYNAMIC -> MaterialEmeraldScheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
