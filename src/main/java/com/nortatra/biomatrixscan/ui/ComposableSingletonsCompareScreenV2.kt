/*
 * Keeps four fixed composable lambdas, each taking a LazyItemScope so it can be passed to a lazy
 * list as item content. Two of them build a section heading and an empty-state panel through
 * SectionTitle and EmptyPanel. The other two are full-width bodyMedium status lines, gold when the
 * report is ready and red when it failed. Every text is looked up from string resources at
 * composition, so it follows the current locale.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.ui.theme.SignalRed as signalRed
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold

/**
 * ComposableSingletonsCompareScreenV2
 *
 * Shared composable lambdas used as list items by the compare screen (V2).
 */
internal object ComposableSingletonsCompareScreenV2 {
    /**
     * Section heading drawn by SectionTitle from the analyze_recordings string.
     */
    @kotlin.jvm.JvmField
    val analyzeRecordingsTitle = @Composable { lazyItemScope: LazyItemScope ->
        SectionTitle(stringResource(id = R.string.analyze_recordings))
    }

    /**
     * Same need_two_measurements panel as in the compare screen's object, but held as a separate
     * value in this object.
     */
    @kotlin.jvm.JvmField
    val needTwoMeasurementsPanel = @Composable { lazyItemScope: LazyItemScope ->
        EmptyPanel(stringResource(id = R.string.need_two_measurements))
    }

    // Status line shown once the comparison report has been generated.
    @kotlin.jvm.JvmField
    val reportReadyText = @Composable { lazyItemScope: LazyItemScope ->
        Text(
            text = stringResource(id = R.string.comparison_report_ready),
            color = signatureGold,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            modifier = androidx.compose.ui.Modifier.fillMaxWidth()
        )
    }

    // Status line shown when generating the report failed.
    @kotlin.jvm.JvmField
    val reportFailedText = @Composable { lazyItemScope: LazyItemScope ->
        Text(
            text = stringResource(id = R.string.report_generation_failed),
            color = signalRed,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            modifier = androidx.compose.ui.Modifier.fillMaxWidth()
        )
    }
}
