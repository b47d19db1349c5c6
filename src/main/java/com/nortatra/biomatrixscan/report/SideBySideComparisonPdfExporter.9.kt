package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import com.nortatra.biomatrixscan.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Every text helper reads the typefaces and locale held here, so configureTypography must run
 * before any drawing or date formatting, or a lateinit access throws. A later call to it replaces
 * the state for every following use.
 */
internal object SideBySideComparisonPdfExporter {
    private lateinit var regularTypeface: Typeface
    private lateinit var boldTypeface: Typeface
    private lateinit var activeLocale: Locale

    private fun Canvas.drawPanel(bounds: RectF) { val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }; drawRoundRect(bounds, 8f, 8f, fill); drawRoundRect(bounds, 8f, 8f, stroke(0x44C79A3C, 1.2f)) }

    /**
     * With size 12, bounds 150 wide and text measuring 300, the shrink gives 12 * 148 / 300 =
     * 5.92, so the floor raises it to 9.
     */
    private fun Canvas.paragraph(text: String, bounds: RectF, size: Float, color: Int, bold: Boolean = false, maxLines: Int, alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL) {
        // Blank text, empty bounds or a non-positive maxLines draws nothing.
        if (text.isBlank() || bounds.width() <= 0 || bounds.height() <= 0 || maxLines <= 0) return
        val displayText = ReportLocalePolicy.paragraphText(text, activeLocale.toLanguageTag())
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = if (bold) boldTypeface else regularTypeface
        }
        // Single-line text is shrunk to fit the width, but never below the smaller of its size and 9.
        if (maxLines == 1) { val width = textPaint.measureText(displayText); if (width > bounds.width()) textPaint.textSize = (size * (bounds.width() - 2f) / width).coerceAtLeast(size.coerceAtMost(9f)) }
        // Line spacing uses the requested size even when the single-line text was shrunk. Text
        // beyond maxLines is cut with an ellipsis. Arabic falls back to right-to-left when the
        // text has no strong direction.
        val layout = StaticLayout.Builder.obtain(displayText, 0, displayText.length, textPaint, bounds.width().roundToInt()).setAlignment(alignment).setIncludePad(false).setLineSpacing(size * 0.12f, 1f).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).setTextDirection(if (activeLocale.language == "ar") TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR).build()
        // The layout draws from its own origin, so it is moved to the bounds' corner. The clip
        // keeps any overflow inside the bounds, and save/restore keeps both changes off later
        // drawing.
        save(); clipRect(bounds); translate(bounds.left, bounds.top); layout.draw(this); restore()
    }

    /**
     * Matching ignores case and surrounding spaces, but an unknown name is returned exactly as
     * given, untrimmed.
     */
    private fun localizedScoreName(context: Context, name: String): String =
        when (name.trim().uppercase(Locale.US)) {
            "NORMAL" -> context.getString(R.string.state_normal)
            "WITH CHANGES" -> context.getString(R.string.state_with_changes)
            "WITH VIOLATIONS" -> context.getString(R.string.state_with_violations)
            "ACTIVE" -> context.getString(R.string.rhythm_active)
            "CALM" -> context.getString(R.string.rhythm_calm)
            "HIGH PROCESSING" -> context.getString(R.string.rhythm_high_processing)
            "RELAXATION" -> context.getString(R.string.rhythm_relaxation)
            "STRESS / REPAIR" -> context.getString(R.string.rhythm_stress_repair)
            "BL" -> context.getString(R.string.meridian_bladder)
            "GB" -> context.getString(R.string.meridian_gallbladder)
            "HT" -> context.getString(R.string.meridian_heart)
            "KD" -> context.getString(R.string.meridian_kidney)
            "LI" -> context.getString(R.string.meridian_large_intestine)
            "LR" -> context.getString(R.string.meridian_liver)
            "LU" -> context.getString(R.string.meridian_lung)
            "PC" -> context.getString(R.string.meridian_pericardium)
            "SI" -> context.getString(R.string.meridian_small_intestine)
            "SP" -> context.getString(R.string.meridian_spleen_pancreas)
            "ST" -> context.getString(R.string.meridian_stomach)
            "TE" -> context.getString(R.string.meridian_triple_heater)
            "ANAHATA" -> context.getString(R.string.chakra_anahata)
            "AJNA" -> context.getString(R.string.chakra_ajna)
            "MANIPURA" -> context.getString(R.string.chakra_manipura)
            "MULADHARA" -> context.getString(R.string.chakra_muladhara)
            "SAHASRARA" -> context.getString(R.string.chakra_sahasrara)
            "SVADHISTHANA" -> context.getString(R.string.chakra_svadhisthana)
            "VISUDDHA" -> context.getString(R.string.chakra_visuddha)
            else -> name
        }

    /**
     * Matching is exact and case-sensitive. Any name not listed, including a miscased one, becomes
     * magenta.
     */
    private fun localizedAuraColorName(context: Context, name: String): String =
        context.getString(
            when (name) {
                "White" -> R.string.aura_color_white
                "Lavender" -> R.string.aura_color_lavender
                "Violet" -> R.string.aura_color_violet
                "Indigo" -> R.string.aura_color_indigo
                "Blue" -> R.string.aura_color_blue
                "Turquoise" -> R.string.aura_color_turquoise
                "Green" -> R.string.aura_color_green
                "Deep Green" -> R.string.aura_color_deep_green
                "Yellow" -> R.string.aura_color_yellow
                "Orange-Yellow" -> R.string.aura_color_orange_yellow
                "Orange" -> R.string.aura_color_orange
                "Deep Red" -> R.string.aura_color_deep_red
                "Red" -> R.string.aura_color_red
                else -> R.string.aura_color_magenta
            },
        )

    /**
     * Uses the same fallback as localizedAuraColorName, so the name and meaning stay paired.
     */
    private fun localizedAuraColorMeaning(context: Context, name: String): String =
        context.getString(
            when (name) {
                "White" -> R.string.aura_color_meaning_white
                "Lavender" -> R.string.aura_color_meaning_lavender
                "Violet" -> R.string.aura_color_meaning_violet
                "Indigo" -> R.string.aura_color_meaning_indigo
                "Blue" -> R.string.aura_color_meaning_blue
                "Turquoise" -> R.string.aura_color_meaning_turquoise
                "Green" -> R.string.aura_color_meaning_green
                "Deep Green" -> R.string.aura_color_meaning_deep_green
                "Yellow" -> R.string.aura_color_meaning_yellow
                "Orange-Yellow" -> R.string.aura_color_meaning_orange_yellow
                "Orange" -> R.string.aura_color_meaning_orange
                "Deep Red" -> R.string.aura_color_meaning_deep_red
                "Red" -> R.string.aura_color_meaning_red
                else -> R.string.aura_color_meaning_magenta
            },
        )

    /**
     * Moves each channel toward 255 by the clamped amount. For example, (100, 0, 200) at 0.5 gives
     * (178, 128, 228). The result is always opaque.
     */
    private fun lightenColor(color: Int, amount: Float): Int {
        val clamped = amount.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(color) + (255 - Color.red(color)) * clamped).roundToInt(),
            (Color.green(color) + (255 - Color.green(color)) * clamped).roundToInt(),
            (Color.blue(color) + (255 - Color.blue(color)) * clamped).roundToInt(),
        )
    }

    private fun sharedStyle(): SharedReportChartNativeStyle =
        SharedReportChartNativeStyle(regularTypeface, boldTypeface)

    private fun configureTypography(context: Context) {
        // Only the first configured locale is used.
        activeLocale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        // These languages use the system sans-serif instead of Rubik in both weights.
        val usesNonLatinFallback = activeLocale.language in setOf("ar", "th", "zh", "ja")
        regularTypeface = if (usesNonLatinFallback) Typeface.create("sans-serif", Typeface.NORMAL) else ResourcesCompat.getFont(context, R.font.rubik_regular) ?: Typeface.SANS_SERIF
        // If the bold font fails to load, a bold style is derived from the regular typeface.
        boldTypeface = if (usesNonLatinFallback) Typeface.create("sans-serif", Typeface.BOLD) else ResourcesCompat.getFont(context, R.font.rubik_bold) ?: Typeface.create(regularTypeface, Typeface.BOLD)
    }

    /**
     * The month name follows the active locale, while the digits are converted to Western form.
     */
    private fun formatDate(epochMs: Long): String =
        ReportLocalePolicy.westernizeDigits(
            SimpleDateFormat("d MMM yyyy  HH:mm", activeLocale).format(Date(epochMs)),
        )

    /**
     * Negative input counts as zero, and partial seconds are dropped. Minutes are not wrapped into
     * hours, so 3,725,000 ms gives "62:05".
     */
    private fun formatDuration(milliseconds: Long): String { val seconds = milliseconds.coerceAtLeast(0L) / 1000L; return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L) }
    private fun paint(size: Float, color: Int, bold: Boolean = false): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size; typeface = if (bold) boldTypeface else regularTypeface }
    private fun stroke(color: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; this.color = color; strokeWidth = width; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    /**
     * Replaces the colour's own alpha, with the given value clamped to 0..255.
     */
    private fun alphaColor(color: Int, alpha: Int): Int = Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

    private data class IndexItem(val label: String, val description: String, val value: Int, val color: Int)
}
