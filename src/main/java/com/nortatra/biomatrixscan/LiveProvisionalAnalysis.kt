/*
 * Groups provisional indices with an aura presentation, which may be null, and a list of named
 * chakra scores.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.signal.AuraFieldPresentation
import com.nortatra.biomatrixscan.signal.NamedScore

internal data class LiveProvisionalAnalysis(
    val indices: ProvisionalIndices,
    val aura: AuraFieldPresentation?,
    val chakras: List<NamedScore>,
)
