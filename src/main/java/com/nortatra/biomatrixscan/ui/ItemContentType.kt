/*
 * Adapts a per-item content-type function to the index-based form a lazy list calls, by looking up
 * items[index].
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.data.local.MeasurementSummary

internal class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<MeasurementSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
