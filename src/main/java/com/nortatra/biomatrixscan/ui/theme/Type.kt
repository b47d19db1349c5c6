/*
 * Declares the Rubik font family from four bundled font resources and a Material Typography that
 * applies it to thirteen text roles. Theme.kt passes this Typography to MaterialTheme, so text
 * styles read from the theme use these sizes and weights.
 */
package com.nortatra.biomatrixscan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.nortatra.biomatrixscan.R

/**
 * Each Font entry links one weight to one resource. A style that asks for an unlisted weight, such
 * as SemiBold, gets the closest available face through Compose's font matching.
 */
val Rubik = FontFamily(
    Font(R.font.rubik_light,   FontWeight.Light),
    Font(R.font.rubik_regular, FontWeight.Normal),
    Font(R.font.rubik_medium,  FontWeight.Medium),
    Font(R.font.rubik_bold,    FontWeight.Bold)
)

/**
 * displayLarge and displayMedium are not set, so they keep the Material defaults, which use the
 * default font family instead of Rubik. Line heights run from about 1.17 to 1.5 times the font
 * size: bodyLarge is 24 over 16, which is 1.5, and displaySmall is 42 over 36. The negative letter
 * spacing on displaySmall tightens its large, light text.
 */
val Typography = Typography(
    displaySmall   = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Light,  fontSize = 36.sp, letterSpacing = (-0.4).sp, lineHeight = 42.sp),
    headlineLarge  = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 30.sp, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 24.sp, lineHeight = 30.sp),
    headlineSmall  = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 22.sp, lineHeight = 28.sp),
    titleLarge     = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 20.sp, lineHeight = 26.sp),
    titleMedium    = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 22.sp),
    titleSmall     = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
    bodyLarge      = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium     = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 21.sp),
    bodySmall      = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 18.sp),
    labelLarge     = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 14.sp, letterSpacing = 0.2.sp, lineHeight = 20.sp),
    labelMedium    = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 18.sp),
    labelSmall     = TextStyle(fontFamily = Rubik, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 0.6.sp, lineHeight = 16.sp)
)
