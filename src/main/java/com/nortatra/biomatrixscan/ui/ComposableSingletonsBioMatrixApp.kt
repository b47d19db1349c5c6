package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.ui.theme.Ash
import com.nortatra.biomatrixscan.ui.theme.WellnessInk
import com.nortatra.biomatrixscan.ui.theme.WellnessLine

/**
 * Each val is built once when this object is first used, and every caller shares that instance.
 * Only lambdas that capture nothing can live here; one that needs outside state would be fixed to
 * whatever it saw first.
 */
internal object ComposableSingletonsBioMatrixApp {
    internal val brandHeaderTopBar: @Composable () -> Unit = @Composable {
        BrandHeader()
    }

    internal val activationRequiredTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.activation_required))
    }

    internal val activationRequiredMessage: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.activation_required_message))
    }

    /**
     * The RowScope receiver lets these be handed to content slots that lay out their children in a
     * Row.
     */
    internal val activationRequiredDoneButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.done))
    }

    internal val cloudNoticeDoneButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.done))
    }

    internal val seeDetailButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.see_detail))
    }

    internal val licenseNoticeDoneButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.done))
    }

    internal val doneButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.done))
    }

    internal val updateAvailableTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.update_available_title))
    }

    internal val downloadUpdateButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.download_update))
    }

    internal val updateLaterButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.update_later))
    }

    // Centered logo and brand texts, with the version label in the bottom-right corner
    internal val splashContent: @Composable BoxScope.() -> Unit = @Composable {
        Column(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription leaves the logo out of accessibility, since the brand name
            // text below already names it.
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = null,
                modifier = androidx.compose.ui.Modifier.size(122.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(
                modifier = androidx.compose.ui.Modifier.height(28.dp)
            )
            Text(
                text = stringResource(R.string.splash_brand_name),
                color = WellnessInk,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(
                modifier = androidx.compose.ui.Modifier.height(4.dp)
            )
            Text(
                text = stringResource(R.string.brand_wellness_journal),
                color = Ash,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // AbsoluteAlignment keeps the label bottom-right even in right-to-left layouts.
        // navigationBarsPadding comes first, so the 24/20 dp gap is added on top of the navigation
        // bar inset.
        VersionLabel(
            modifier = androidx.compose.ui.Modifier.align(AbsoluteAlignment.BottomRight)
                .navigationBarsPadding()
                .padding(end = 24.dp, bottom = 20.dp)
        )
    }

    // Top bar with logo, app name and subtitle, followed by a divider
    internal val brandHeaderContent: @Composable () -> Unit = @Composable {
        Column(horizontalAlignment = Alignment.Start) {
            // The order here matters. The status bar inset is applied outside the 70 dp minimum,
            // so the bar never shrinks under it. The 12 dp vertical padding sits inside that
            // minimum and leaves 70 - 2×12 = 46 dp, enough for the 42 dp logo.
            Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                    .statusBarsPadding()
                    .heightIn(min = 70.dp)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.app_logo),
                    contentDescription = null,
                    modifier = androidx.compose.ui.Modifier.size(42.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(
                    modifier = androidx.compose.ui.Modifier.width(14.dp)
                )
                // weight(1f) gives the text column whatever width is left after the logo and
                // spacer.
                Column(
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                ) {
                    Text(
                        text = stringResource(R.string.app_name),
                        color = WellnessInk,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.1.sp,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = stringResource(R.string.brand_wellness_journal),
                        color = Ash,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            HorizontalDivider(
                color = WellnessLine
            )
        }
    }

    internal val brandHeaderTopBar1: @Composable () -> Unit = @Composable {
        BrandHeader()
    }

    internal val brandHeaderTopBar2: @Composable () -> Unit = @Composable {
        BrandHeader()
    }

    internal val brandHeaderTopBar3: @Composable () -> Unit = @Composable {
        BrandHeader()
    }

    internal val overviewBottomNavigation: @Composable () -> Unit = @Composable {
        // The selection is fixed to Overview and onSelected does nothing, so tapping this bar
        // never changes what is selected.
        BottomNavigation(
            selected = AppScreen.Overview,
            onSelected = {}
        )
    }
}
