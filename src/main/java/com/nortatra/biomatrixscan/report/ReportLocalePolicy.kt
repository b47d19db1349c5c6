/*
 * Keeps report numbers in ASCII digits and derives layout direction from a language tag, where
 * only Arabic gets a right-to-left shell. paragraphText normalizes digits and dashes and, for
 * Arabic, isolates numeric ranges.
 */
package com.nortatra.biomatrixscan.report

import java.util.Locale

import kotlin.ranges.coerceAtLeast
import kotlin.text.Regex

object ReportLocalePolicy {
    val westernNumberLocale: Locale = Locale.US

    /**
     * Matches ranges like 60 - 100 or 1.5-2.0, where only '.' counts as a decimal point.
     */
    private val numericRangePattern = Regex("""\d+(?:\.\d+)?\s*-\s*\d+(?:\.\d+)?""")

    fun directionsFor(languageTag: String): ReportDirectionPolicy {
        val language = Locale.forLanguageTag(languageTag).language
        val shell = if (language == "ar") {
            PresentationDirection.RightToLeft
        } else {
            PresentationDirection.LeftToRight
        }
        return ReportDirectionPolicy(shell = shell)
    }

    fun formatWesternDecimal(value: Double, fractionDigits: Int): String {
        // Precision outside 0..6 throws IllegalArgumentException. For example, 72.456 with 1 digit
        // gives 72.5.
        require(fractionDigits in 0..6)
        return String.format(westernNumberLocale, "%.${fractionDigits}f", value)
    }

    fun formatWesternDuration(totalSeconds: Long): String {
        // Negative input shows 00:00, and minutes never roll into hours, so 3725 gives 62:05.
        val clamped = totalSeconds.coerceAtLeast(0)
        return String.format(westernNumberLocale, "%02d:%02d", clamped / 60, clamped % 60)
    }

    /**
     * Both Arabic-Indic digit blocks map to ASCII by offset from their zero, so 0x0663 becomes
     * '3'.
     */
    fun westernizeDigits(text: String): String = buildString(text.length) {
        text.forEach { character ->
            val value = character.code
            append(
                when (value) {
                    in 0x0660..0x0669 -> ('0'.code + value - 0x0660).toChar()
                    in 0x06F0..0x06F9 -> ('0'.code + value - 0x06F0).toChar()
                    else -> character
                },
            )
        }
    }

    fun paragraphText(text: String, languageTag: String): String {
        // Separators and dashes become ASCII first so numericRangePattern can match them.
        val normalized = westernizeDigits(text)
            .replace('٫', '.')
            .replace('–', '-')
            .replace('—', '-')
            .replace('‑', '-')
        if (Locale.forLanguageTag(languageTag).language != "ar") return normalized

        // Wrap numeric ranges in left-to-right isolates so they keep their order inside Arabic prose.
        return numericRangePattern.replace(normalized) { match ->
            "\u2066${match.value}\u2069"
        }
    }
}
