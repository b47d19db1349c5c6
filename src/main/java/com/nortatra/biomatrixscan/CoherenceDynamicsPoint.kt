/*
 * One coherence dynamics point: an RR count and its coherence state.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.device.CoherenceState

data class CoherenceDynamicsPoint(val rrCount: Int, val state: CoherenceState)
