/*
 * Renders one lazy-list row by looking up the score at the index and passing it, with its
 * position, to ChakraLiveValue.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortatra.biomatrixscan.signal.NamedScore

internal class LiveAuraAndChakraPanelItem(
    private val items: List<NamedScore>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val chakra = items[index]
        ChakraLiveValue(chakra, index)
    }
}
