/*
 * Converts free-form meridian names into two-letter label codes: canonicalMeridianLabelCode trims
 * and upper-cases the input, then accepts a code, an English name or that name followed by "
 * MERIDIAN", and meridianNameWithCode appends the matched code to a localized name.
 */
package com.nortatra.biomatrixscan.report

import java.util.Locale

/**
 * Holds the same twelve codes that canonicalMeridianLabelCode can return.
 */
val MERIDIAN_LABEL_CODES: List<String> = listOf(
    "GB",
    "LR",
    "LU",
    "LI",
    "ST",
    "SP",
    "HT",
    "SI",
    "BL",
    "KD",
    "PC",
    "TE"
)

fun canonicalMeridianLabelCode(name: String): String? {
    // Locale.US keeps upper-casing independent of the device locale, so Turkish dotless i rules
    // never apply; inner spaces must match exactly, so "Large  Intestine" with two spaces gives
    // null.
    return when (name.trim().uppercase(Locale.US)) {
        "KD",
        "KIDNEY",
        "KIDNEY MERIDIAN" -> "KD"

        "BL",
        "BLADDER",
        "BLADDER MERIDIAN" -> "BL"

        "HT",
        "HEART",
        "HEART MERIDIAN" -> "HT"

        "LU",
        "LUNG",
        "LUNG MERIDIAN" -> "LU"

        "LI",
        "LARGE INTESTINE",
        "LARGE INTESTINE MERIDIAN" -> "LI"

        "LR",
        "LIVER",
        "LIVER MERIDIAN" -> "LR"

        "SP",
        "SPLEEN",
        "SPLEEN AND PANCREAS",
        "SPLEEN AND PANCREAS MERIDIAN" -> "SP"

        "ST",
        "STOMACH",
        "STOMACH MERIDIAN" -> "ST"

        "SI",
        "SMALL INTESTINE",
        "SMALL INTESTINE MERIDIAN" -> "SI"

        "TE",
        "TRIPLE HEATER",
        "TRIPLE HEATER MERIDIAN" -> "TE"

        "PC",
        "PERICARDIUM",
        "PERICARDIUM MERIDIAN" -> "PC"

        "GB",
        "GALLBLADDER",
        "GALLBLADDER MERIDIAN" -> "GB"

        else -> null
    }
}

fun meridianNameWithCode(localizedName: String, sourceName: String): String {
    // A source name with no code leaves the label unchanged: ("Leber", "Liver") gives "Leber
    // (LR)", while ("Leber", "Foo") gives "Leber".
    val code = canonicalMeridianLabelCode(sourceName) ?: return localizedName
    return "$localizedName ($code)"
}
