/*
 * Builds the app's Material 3 theme from three parts: two fixed color schemes made from the colors
 * in Color.kt, the Rubik-based Typography from Type.kt, and a scale of rounded shapes.
 * BioMatrixScanTheme picks one scheme from its flag and wraps the given content in MaterialTheme.
 * Composables inside that content then read these colors, fonts and shapes through MaterialTheme.
 */
package com.nortatra.biomatrixscan.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Any role not named here keeps its darkColorScheme default. The outline is SignatureGold at 55%
 * alpha, so borders stay softer than full gold against the graphite background.
 */
private val DarkColorScheme =
    darkColorScheme(
        primary = SignatureGold,
        onPrimary = WarmGraphite,
        primaryContainer = TempleBrown,
        onPrimaryContainer = LightBeam,
        secondary = CrownGold,
        onSecondary = WarmGraphite,
        secondaryContainer = DeepWine,
        onSecondaryContainer = LightBeam,
        tertiary = FrequencyBlue,
        onTertiary = Pearl,
        background = WarmGraphite,
        onBackground = Pearl,
        surface = DarkSurface,
        onSurface = Pearl,
        surfaceVariant = DarkSurfaceRaised,
        onSurfaceVariant = Ash,
        error = SignalRed,
        outline = SignatureGold.copy(alpha = 0.55f),
    )

/**
 * Unlike the dark scheme, this one also sets outlineVariant and all five surfaceContainer levels.
 * Primary and secondary both use SignatureGold, so the two roles look the same in light mode.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = SignatureGold,
        onPrimary = Color.White,
        primaryContainer = WellnessChampagne,
        onPrimaryContainer = WellnessInk,
        secondary = SignatureGold,
        onSecondary = Color.White,
        secondaryContainer = WellnessSage,
        onSecondaryContainer = WellnessInk,
        tertiary = Emerald,
        background = WellnessCanvas,
        onBackground = WellnessInk,
        surface = WellnessWhite,
        onSurface = WellnessInk,
        surfaceVariant = WellnessSage,
        onSurfaceVariant = Ash,
        error = SignalRed,
        outline = Ash,
        outlineVariant = WellnessLine,
        surfaceContainerLowest = WellnessWhite,
        surfaceContainerLow = WellnessCanvas,
        surfaceContainer = WellnessWhite,
        surfaceContainerHigh = WellnessSage,
        surfaceContainerHighest = WellnessLine,
    )

/**
 * darkTheme defaults to false, so callers get the light scheme unless they pass true; the system
 * dark-mode setting is not read here.
 */
@Composable
fun BioMatrixScanTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    val scheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // The Shapes object is built anew on each recomposition of this function. Corner radii grow
    // from 8dp for extraSmall to 28dp for extraLarge.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography,
        shapes =
            Shapes(
                extraSmall = RoundedCornerShape(8.dp),
                small = RoundedCornerShape(12.dp),
                medium = RoundedCornerShape(18.dp),
                large = RoundedCornerShape(24.dp),
                extraLarge = RoundedCornerShape(28.dp),
            ),
        content = content
    )
}
