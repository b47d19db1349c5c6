/*
 * Jumps the list to the final session without animation; an empty list leaves scrolling unchanged.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToLastSession(sessions: List<ComparisonSession>, listState: LazyListState) {
    if (sessions.isNotEmpty()) {
        listState.scrollToItem(sessions.lastIndex)
    }
}
