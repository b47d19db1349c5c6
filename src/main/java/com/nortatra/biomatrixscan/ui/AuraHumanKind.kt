/*
 * Three figure variants picked from a gender string, with Neutral as fallback.
 */
package com.nortatra.biomatrixscan.ui

internal enum class AuraHumanKind { Male, Female, Neutral }
