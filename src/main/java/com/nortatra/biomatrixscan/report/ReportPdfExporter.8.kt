package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.UserEntity
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object ReportPdfExporter {
    private const val FontFamilyName = "sans-serif"
    private const val ApiFeature = "API"
    private const val FsiFeature = "FSI"
    private const val NriFeature = "NRI"
    private const val PsiFeature = "PSI"
    private const val VriFeature = "VRI"

    private data class PdfFractalPresentation(
        val minimum: Int,
        val maximum: Int,
        val classification: String,
        val color: Int,
    )

    private data class PdfAuraPalette(
        val outer: Int,
        val inner: Int,
        val core: Int,
        val figure: Int,
    )

    /**
     * The score is clamped to 0..100 first, so 120 gets the top band, and negative scores fall
     * into the 0..9 branch.
     */
    private fun auraFieldPalette(score: Int): PdfAuraPalette {
        // Picks the aura colours by score band.
        return when (score.coerceIn(0, 100)) {
            in 80..100 -> PdfAuraPalette(
                0xFF77E5EC.toInt(), 0xFFC9F8F7.toInt(), 0xFFF4FFFF.toInt(), 0xFF73D7D0.toInt(),
            )
            in 60..79 -> PdfAuraPalette(
                0xFF5F71E8.toInt(), 0xFF46E2E6.toInt(), 0xFFE5FEFF.toInt(), 0xFF63CFC6.toInt(),
            )
            in 40..59 -> PdfAuraPalette(
                0xFFE13CC5.toInt(), 0xFF12D5E2.toInt(), 0xFFF5FFFF.toInt(), 0xFFAD77E6.toInt(),
            )
            in 20..39 -> PdfAuraPalette(
                0xFF075D61.toInt(), 0xFFFFDC45.toInt(), 0xFFFFF4A8.toInt(), 0xFF5A9F70.toInt(),
            )
            in 10..19 -> PdfAuraPalette(
                0xFF713325.toInt(), 0xFFFF8B32.toInt(), 0xFFFFD36A.toInt(), 0xFFB55A35.toInt(),
            )
            else -> PdfAuraPalette(
                0xFF171313.toInt(), 0xFFA10E19.toInt(), 0xFFFF6543.toInt(), 0xFF7B171E.toInt(),
            )
        }
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits, clamping alpha to 0..255. For example,
     * 0xFF77E5EC with alpha 128 gives 0x8077E5EC.
     */
    private fun alphaColor(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    private const val EnglishElementFire = "FIRE"
    private const val EnglishElementWood = "WOOD"
    private const val EnglishElementEarth = "EARTH"
    private const val EnglishElementMetal = "METAL"
    private const val EnglishElementWater = "WATER"

    /**
     * Falls back to the first two letters, uppercased, when no canonical code is found. Such a
     * prefix is localized only if it equals one of the codes below; otherwise the raw name comes
     * back.
     */
    private fun meridianCode(name: String): String =
        canonicalMeridianLabelCode(name)
            ?: name.take(2).uppercase(Locale.US)

    private fun localizedMeridianName(context: Context, name: String): String =
        when (meridianCode(name)) {
            "LU" -> context.getString(R.string.meridian_lung)
            "LI" -> context.getString(R.string.meridian_large_intestine)
            "ST" -> context.getString(R.string.meridian_stomach)
            "SP" -> context.getString(R.string.meridian_spleen_pancreas)
            "HT" -> context.getString(R.string.meridian_heart)
            "SI" -> context.getString(R.string.meridian_small_intestine)
            "BL" -> context.getString(R.string.meridian_bladder)
            "KD" -> context.getString(R.string.meridian_kidney)
            "PC" -> context.getString(R.string.meridian_pericardium)
            "TE" -> context.getString(R.string.meridian_triple_heater)
            "GB" -> context.getString(R.string.meridian_gallbladder)
            "LR" -> context.getString(R.string.meridian_liver)
            else -> name
        }

    private fun localizedScoreName(context: Context, name: String): String {
        // Input is trimmed and uppercased with Locale.US, so "calm " still matches and the result
        // does not depend on the device locale. Every label below must therefore stay uppercase.
        when (name.trim().uppercase(Locale.US)) {
            "STRESS / REPAIR" -> return context.getString(R.string.rhythm_stress_repair)
            "HIGH PROCESSING" -> return context.getString(R.string.rhythm_high_processing)
            "FIRE", "WOOD", "EARTH", "METAL", "WATER" ->
                return localizedElementName(context, name)
            "RELAXATION" -> return context.getString(R.string.rhythm_relaxation)
            "CALM" -> return context.getString(R.string.rhythm_calm)
            "ACTIVE" -> return context.getString(R.string.rhythm_active)
            "WITH CHANGES" -> return context.getString(R.string.state_with_changes)
            "WITH VIOLATIONS" -> return context.getString(R.string.state_with_violations)
            // These constants are compared against the uppercased input, so they must stay
            // uppercase.
            FsiFeature -> return context.getString(R.string.complex_state_index_full)
            NriFeature -> return context.getString(R.string.neurohumoral_regulation_full)
            PsiFeature -> return context.getString(R.string.psychoemotional_state_full)
            ApiFeature -> return context.getString(R.string.adaptation_index_full)
            VriFeature -> return context.getString(R.string.vegetative_regulation_full)
            "MULADHARA" -> return context.getString(R.string.chakra_muladhara)
            "SVADHISTHANA" -> return context.getString(R.string.chakra_svadhisthana)
            "MANIPURA" -> return context.getString(R.string.chakra_manipura)
            "ANAHATA" -> return context.getString(R.string.chakra_anahata)
            "VISUDDHA" -> return context.getString(R.string.chakra_visuddha)
            "AJNA" -> return context.getString(R.string.chakra_ajna)
            "SAHASRARA" -> return context.getString(R.string.chakra_sahasrara)
            "NORMAL" -> return context.getString(R.string.state_normal)
            "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE", "GB", "LR", "LU" ->
                return meridianNameWithCode(localizedMeridianName(context, name), name)
        }
        // Any unmatched name is returned unchanged, not blanked.
        return name
    }

    private fun localizedElementName(context: Context, name: String): String =
        when (name.trim().uppercase(Locale.US)) {
            EnglishElementFire -> context.getString(R.string.element_fire)
            EnglishElementWood -> context.getString(R.string.element_wood)
            EnglishElementEarth -> context.getString(R.string.element_earth)
            EnglishElementMetal -> context.getString(R.string.element_metal)
            EnglishElementWater -> context.getString(R.string.element_water)
            else -> name
        }

    /**
     * Month is clamped to 1..12 and day to that month's length, so a stored 30 February 2023
     * becomes 28 February. Age is whole years at the measurement's local date in the system zone,
     * never below 1, so a newborn reports 1.
     */
    private fun calendarAgeAtMeasurement(user: UserEntity, epochMs: Long): Int {
        val month = user.birthMonth.coerceIn(1, 12)
        val day = user.birthDay.coerceIn(1, YearMonth.of(user.birthYear, month).lengthOfMonth())
        val birthDate = LocalDate.of(user.birthYear, month, day)
        val measurementDate = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate()
        return Period.between(birthDate, measurementDate).years.coerceAtLeast(1)
    }

    private fun formatDuration(durationMs: Long): String {
        // Rounds to the nearest second and never wraps minutes into hours: 89_500 ms gives 90 s,
        // shown as "01:30", while 3_700_000 ms gives "61:40".
        val seconds = (durationMs / 1000.0).roundToInt()
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    private fun ageDifferenceLabel(context: Context, difference: Int): String =
        when {
            // A negative difference means younger; the string receives its absolute value.
            difference < 0 -> context.getString(R.string.years_younger, -difference)
            difference > 0 -> context.getString(R.string.years_older, difference)
            else -> context.getString(R.string.ages_aligned)
        }

    /**
     * These three fields are set only by configureTypography, which must run before anything reads
     * them. formatDate reads activeLocale and throws if it is still unset.
     */
    private lateinit var regularTypeface: Typeface
    private lateinit var boldTypeface: Typeface
    private lateinit var activeLocale: Locale

    private fun configureTypography(context: Context) {
        // Uses the first configured locale, falling back to the JVM default.
        activeLocale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        // Thai, Chinese and Japanese text uses the system sans-serif font instead of Rubik.
        val complexScript = activeLocale.language in setOf("th", "zh", "ja")
        regularTypeface = if (complexScript) {
            Typeface.create(FontFamilyName, Typeface.NORMAL)
        } else {
            ResourcesCompat.getFont(context, R.font.rubik_regular) ?: Typeface.create(FontFamilyName, Typeface.NORMAL)
        }
        boldTypeface = if (complexScript) {
            Typeface.create(FontFamilyName, Typeface.BOLD)
        } else {
            // The bold fallback is derived from regularTypeface, so regularTypeface must be
            // assigned first.
            ResourcesCompat.getFont(context, R.font.rubik_bold) ?: Typeface.create(regularTypeface, Typeface.BOLD)
        }
    }

    private fun formatDate(epochMs: Long): String =
        ReportLocalePolicy.westernizeDigits(
            SimpleDateFormat("d MMM yyyy  HH:mm", activeLocale)
                .format(Date(epochMs)),
        )
}
