/*
 * Turns a two-argument key function into a per-index one by passing each index with its item.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.signal.NamedScore

internal class LiveAuraAndChakraPanelKey(
    private val key: (Int, NamedScore) -> Any,
    private val items: List<NamedScore>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
