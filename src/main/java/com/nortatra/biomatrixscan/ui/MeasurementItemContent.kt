/*
 * Draws one selectable row in a lazy list of measurements: a radio button and the formatted start
 * date, followed by a divider. Selection comes from matching the item's id against selectedId, and
 * the row is disabled and its date greyed when the id equals unavailableId. The radio button has
 * no click handler of its own, so the whole row is the single click target, announced with the
 * radio-button role. Clicking only reports the id through onSelect, so the caller must pass the
 * new id back as selectedId for the radio to change.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import com.nortatra.biomatrixscan.ui.theme.Ash
import com.nortatra.biomatrixscan.ui.theme.SignatureGold
import com.nortatra.biomatrixscan.ui.theme.WellnessInk

@Composable
fun LazyItemScope.MeasurementItemContent(
    items: List<MeasurementComparisonProjection>,
    index: Int,
    unavailableId: Long?,
    selectedId: Long?,
    onSelect: (Long) -> Unit
) {
    // Index must lie within items, otherwise the lookup throws.
    val item = items[index]
    // A null unavailableId never matches the long id, so no row is disabled then.
    val isUnavailable = item.id == unavailableId
    // With selectedId null, every row shows as unselected.
    val isSelected = selectedId != null &&
        item.id == selectedId
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(
                "comparison-choice-${item.id}"
            )
            .selectable(
                selected = isSelected,
                enabled = !isUnavailable,
                role = Role.RadioButton,
                onClick = {
                    onSelect(
                        item.id
                    )
                }
            )
            .padding(
                vertical = 12.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            RadioButton(
                selected = isSelected,
                onClick = null,
                enabled = !isUnavailable,
                colors = RadioButtonDefaults.colors(
                    selectedColor = SignatureGold
                )
            )
            Text(
                text = formatAnalyzePickerDate(
                    item.startedAtEpochMs
                ),
                modifier = Modifier.padding(start = 10.dp),
                color = if (isUnavailable) {
                    // Unavailable rows fade the date to 40% of Ash, next to a disabled radio
                    // button.
                    Ash.copy(alpha = 0.40f)
                } else {
                    WellnessInk
                },
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
    // A faint divider follows every row, the last one included.
    HorizontalDivider(color = Ash.copy(alpha = 0.12f))
}
