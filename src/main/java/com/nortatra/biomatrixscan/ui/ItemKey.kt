/*
 * Maps a list index to the key function's result for the measurement at that index.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.data.local.MeasurementSummary

internal class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<MeasurementSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
