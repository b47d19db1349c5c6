/*
 * Maps every list index to a null content type after checking the index against the items.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.signal.NamedScore

internal class LiveAuraAndChakraPanelContentType(
    private val items: List<NamedScore>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
