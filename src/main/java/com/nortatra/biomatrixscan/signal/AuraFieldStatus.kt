/*
 * Enumerates the four states a scan result can take.
 */
package com.nortatra.biomatrixscan.signal

enum class AuraFieldStatus { PREVIEW, FINAL, RESCAN_REQUIRED, INSUFFICIENT_DATA }
