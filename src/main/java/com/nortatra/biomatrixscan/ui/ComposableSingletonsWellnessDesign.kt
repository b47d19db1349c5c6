/*
 * Holds a reusable composable lambda that shows the localized done label inside a row scope, such
 * as button content.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nortatra.biomatrixscan.R

/**
 * As a top-level val, one lambda instance is created and shared by every caller.
 */
internal val doneButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.done),
    )
}
