/*
 * Holds one label with two string values, first and second, compared by all three fields.
 */
package com.nortatra.biomatrixscan.ui

private data class ComparisonRow(
    val label: String,
    val first: String,
    val second: String
)
