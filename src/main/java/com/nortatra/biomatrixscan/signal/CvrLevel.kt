/*
 * Five result levels, declared from VERY_LOW up to STRONG.
 */
package com.nortatra.biomatrixscan.signal

enum class CvrLevel { VERY_LOW, LOW, MODERATE, GOOD, STRONG }
