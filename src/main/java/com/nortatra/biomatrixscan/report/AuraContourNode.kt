/*
 * Scales a node's base half-width by its region's activity, and falls back to the normalized score
 * when the activity list has no entry for that index.
 */
package com.nortatra.biomatrixscan.report

import kotlin.math.max

internal data class AuraContourNode(
    val verticalFraction: Float,
    val baseHalfWidth: Float,
    val chakraIndex: Int,
) {
    // Narrows the contour for low regional activity and widens it slightly for high activity.
    fun widthFor(presentation: AuraPortraitPresentation): Float {
        val index = chakraIndex.coerceIn(0, SHARED_CHAKRA_NAMES.lastIndex)
        val activity = presentation.regionalActivities
            .getOrElse(index) { presentation.normalizedScore }
            .coerceIn(0f, 1f)
        // For example, activity 0.3 gives a factor of 0.78, anything from 0.6 to 0.8 gives 1, and
        // 1 gives 1.08.
        val compression = max(0f, (0.6f - activity) / 0.6f)
        val highEnergy = max(0f, (activity - 0.8f) / 0.2f)
        val modulation = (1f - compression * 0.44f + highEnergy * 0.08f)
        return baseHalfWidth * modulation
    }
}
