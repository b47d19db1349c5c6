package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold

/**
 * ComposableSingletonsCompareReportScreen
 *
 * Shared composable lambdas used by the compare report screen.
 */
internal object ComposableSingletonsCompareReportScreen {
    // Placeholder text shown in the wellness panel when there is nothing to compare.
    @kotlin.jvm.JvmField
    val compareEmptyText = @Composable { columnScope: ColumnScope ->
        Text(
            text = stringResource(id = R.string.wellness_compare_empty),
            color = ash
        )
    }

    // Empty content slot.
    @kotlin.jvm.JvmField
    val emptyContent = @Composable { }

    // Label of the cancel button.
    @kotlin.jvm.JvmField
    val cancelButton = @Composable { rowScope: RowScope ->
        Text(
            text = stringResource(id = R.string.cancel),
            color = signatureGold
        )
    }
}
