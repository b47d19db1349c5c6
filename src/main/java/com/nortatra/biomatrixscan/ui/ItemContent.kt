/*
 * Renders one lazy-list row by looking up the measurement at the given index, drawing its history
 * card, and storing it as the selected measurement when clicked.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.nortatra.biomatrixscan.data.local.MeasurementSummary

internal class ItemContent(
    private val items: List<MeasurementSummary>,
    private val selectedMeasurementState: MutableState<MeasurementSummary?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val measurement = items[index]
        // The click lambda is remembered per measurement, so it is rebuilt only when the item at
        // this index changes; its Long argument is ignored.
        HistoryRecordCard(
            measurement = measurement,
            onClick = remember(measurement) { { _: Long -> selectedMeasurementState.value = measurement } },
        )
    }
}
