/*
 * Names exactly two phases: a live preview and a final one.
 */
package com.nortatra.biomatrixscan.signal

enum class AuraFieldPhase { LIVE_PREVIEW, FINAL }
