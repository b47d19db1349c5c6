/*
 * Holds the app's fixed colors, which Theme.kt maps into its Material dark and light color
 * schemes; none of them change at runtime.
 */
package com.nortatra.biomatrixscan.ui.theme

import androidx.compose.ui.graphics.Color

val WarmGraphite = Color(0xFF11100F)
/**
 * Graphite holds the same Color value as WarmGraphite, so the two names stay in step if
 * WarmGraphite is changed.
 */
val Graphite = WarmGraphite
val TempleBrown = Color(0xFF2B1D17)
val DeepWine = Color(0xFF291314)
val SignatureGold = Color(0xFF86632C)
val CrownGold = Color(0xFFE0B85A)
val LightBeam = Color(0xFFF7E8C7)
val Pearl = Color(0xFFF8F2E8)
val Ash = Color(0xFF68736E)
val FrequencyBlue = Color(0xFF1B4367)
val Emerald = Color(0xFF1A5B4C)
val SignalRed = Color(0xFFB84444)
val DarkSurface = Color(0xFF1A1816)
val DarkSurfaceRaised = Color(0xFF211E1B)

/**
 * The Wellness colors are used only by the light scheme in Theme.kt, for its text, canvas,
 * surfaces, containers and divider lines.
 */
val WellnessInk = Color(0xFF243A33)
val WellnessCanvas = Color(0xFFF7F8F5)
val WellnessWhite = Color(0xFFFFFFFF)
val WellnessLine = Color(0xFFE2E7DF)
val WellnessSage = Color(0xFFEAF0E9)
val WellnessChampagne = Color(0xFFF4ECDE)
