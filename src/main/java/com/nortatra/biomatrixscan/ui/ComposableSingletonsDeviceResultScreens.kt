/*
 * Holds fixed Compose content for the device and result screens as ready-made lambdas: list titles
 * and panels, button labels, a failure message and an ECG-source warning. Each value is built once
 * when the object loads, so every caller reuses the same lambda instance across recompositions.
 * Text comes from string resources and colours from theme values imported under lowercase aliases.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.ui.theme.SignalRed as signalRed
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold
import com.nortatra.biomatrixscan.ui.theme.WellnessInk as wellnessInk

/**
 * The lambdas never use their receiver scope; the scope type only fixes where each one can be
 * placed, such as a lazy list item or a button's row.
 */
@Suppress("unused", "UnusedReceiverParameter", "UNUSED_PARAMETER")
internal object ComposableSingletonsDeviceResultScreens {
    val nearbyDevicesTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle(stringResource(R.string.nearby_devices)) }

    @JvmField
    val grantPermissionButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.grant_permission)) }

    @JvmField
    val resultsUnavailablePanel: @Composable LazyItemScope.() -> Unit = { EmptyPanel(stringResource(R.string.wellness_results_unavailable)) }

    @JvmField
    val reportFailedText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.report_generation_failed),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            color = signalRed,
        )
    }

    /**
     * The arrow is added outside the resource, so every translation shows it before the localised
     * word.
     */
    @JvmField
    val backToOverviewButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹ " + stringResource(R.string.overview),
            color = signatureGold,
        )
    }

    @JvmField
    val connectButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.connect),
            color = signatureGold,
        )
    }

    @JvmField
    val ecgSourceUnavailablePanel: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = stringResource(R.string.ecg_source_unavailable),
                fontWeight = FontWeight.Bold,
                color = signalRed,
            )
            Text(
                text = stringResource(R.string.ecg_source_required),
                style = MaterialTheme.typography.bodySmall,
                color = wellnessInk,
            )
        }
    }
}
