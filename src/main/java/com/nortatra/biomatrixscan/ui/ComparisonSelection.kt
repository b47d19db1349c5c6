package com.nortatra.biomatrixscan.ui

/**
 * Explicit before/after choice for the temporal comparison mode. A slot can be
 * replaced in isolation, and assigning a value currently held by the opposite
 * slot atomically swaps the two roles instead of collapsing both slots to the
 * same measurement.
 */
data class ComparisonSelection(
    val beforeId: Long,
    val afterId: Long
) {
    /**
     * Both slots holding one id would make a comparison with itself, so construction rejects equal
     * ids.
     */
    init {
        require(beforeId != afterId) {
            "Before and after measurements must be different."
        }
    }

    fun assigned(slot: ComparisonSlot, measurementId: Long): ComparisonSelection = when (slot) {
        ComparisonSlot.Before -> when (measurementId) {
            beforeId -> this
            // Taking the after id for the before slot swaps the roles; changing only beforeId
            // would fail the init check.
            afterId -> copy(beforeId = afterId, afterId = beforeId)
            else -> copy(beforeId = measurementId)
        }

        ComparisonSlot.After -> when (measurementId) {
            afterId -> this
            beforeId -> copy(beforeId = afterId, afterId = beforeId)
            else -> copy(afterId = measurementId)
        }
    }
}
