/*
 * Carries one color as hue, saturation, brightness, packed ARGB, hex text and name.
 */
package com.nortatra.biomatrixscan.signal

data class AuraFieldColor(val hueDegrees: Double, val saturation: Double, val brightness: Double, val argb: Int, val hex: String, val name: String)
