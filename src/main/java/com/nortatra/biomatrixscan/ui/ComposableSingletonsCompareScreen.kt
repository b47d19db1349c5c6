/*
 * Keeps two fixed composable lambdas, each taking a LazyItemScope so it can be passed to a lazy
 * list as item content. Each one looks up its text from string resources when it is composed.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nortatra.biomatrixscan.R

/**
 * ComposableSingletonsCompareScreen
 *
 * Shared composable lambdas used as list items by the compare screen.
 */
internal object ComposableSingletonsCompareScreen {
    /**
     * Section heading drawn by SectionTitle from the compare_recordings string.
     */
    @kotlin.jvm.JvmField
    val compareRecordingsTitle = @Composable { lazyItemScope: LazyItemScope ->
        SectionTitle(stringResource(id = R.string.compare_recordings))
    }

    /**
     * Empty-state panel drawn by EmptyPanel from the need_two_measurements string.
     */
    @kotlin.jvm.JvmField
    val needTwoMeasurementsPanel = @Composable { lazyItemScope: LazyItemScope ->
        EmptyPanel(stringResource(id = R.string.need_two_measurements))
    }
}
