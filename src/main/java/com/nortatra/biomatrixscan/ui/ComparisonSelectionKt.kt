/*
 * Builds and repairs before/after comparison pairs from a list of measurement ids in chronological
 * order. Duplicate ids are dropped first, and fewer than two distinct ids always yields null.
 */
@file:JvmName("ComparisonSelectionKt")

package com.nortatra.biomatrixscan.ui

fun defaultComparisonSelection(chronologicalIds: List<Long>): ComparisonSelection? =
    chronologicalIds.distinct().takeIf { it.size >= 2 }?.let { ids ->
        ComparisonSelection(beforeId = ids.first(), afterId = ids.last())
    }

/**
 * A selection whose ids are both still listed is returned as is. Otherwise a surviving before id
 * is kept or falls back to the first id, and the after id is kept only if listed and different,
 * else the last other id is used. For example, with ids [1,2,3], (5,1) becomes (1,3).
 */
fun ComparisonSelection?.reconciledWith(chronologicalIds: List<Long>): ComparisonSelection? {
    val ids = chronologicalIds.distinct()
    if (ids.size < 2) return null
    val current = this ?: return defaultComparisonSelection(ids)
    if (current.beforeId in ids && current.afterId in ids) return current

    val before = current.beforeId.takeIf { it in ids } ?: ids.first()
    val after = current.afterId.takeIf { id -> id in ids && id != before }
        ?: ids.lastOrNull { it != before }
        ?: return null
    return ComparisonSelection(before, after)
}
