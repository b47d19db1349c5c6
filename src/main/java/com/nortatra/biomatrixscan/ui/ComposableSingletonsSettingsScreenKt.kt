package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.nortatra.biomatrixscan.R

// Shared, capture-free composable contents used by the settings screen dialogs and list.
object `ComposableSingletons$SettingsScreenKt` {

    /**
     * Each value reads only string resources and captures nothing, so one instance can serve every
     * composition. The text is still looked up at composition time and follows the current locale.
     * RowScope receivers fit only row-based slots such as button content.
     */
    internal val `lambda$-487093083`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.activate))
    }

    internal val `lambda$-1942641226`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Values typed as plain () -> Unit take no receiver and suit title or body text slots.
     */
    internal val `lambda$-1936964591`: @Composable () -> Unit = {
        Text(stringResource(R.string.license))
    }

    internal val `lambda$-968885866`: @Composable () -> Unit = {
        Text(stringResource(R.string.activation_code))
    }

    /**
     * This group follows the activation group's order: confirm button, cancel button, title, then
     * body text.
     */
    internal val `lambda$-685576868`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.deactivate))
    }

    internal val `lambda$691996205`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$1852275144`: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_license))
    }

    internal val `lambda$-346856601`: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_license_warning))
    }

    internal val `lambda$1262153565`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.activate))
    }

    internal val `lambda$-1655240658`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$-494961719`: @Composable () -> Unit = {
        Text(stringResource(R.string.wellness_center))
    }

    internal val `lambda$2115757070`: @Composable () -> Unit = {
        Text(stringResource(R.string.activation_code))
    }

    internal val `lambda$-1085083298`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.deactivate))
    }

    internal val `lambda$292489775`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$1452768714`: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_wellness_center))
    }

    internal val `lambda$-746363031`: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_wellness_center_warning))
    }

    /**
     * The LazyItemScope receiver limits this to a lazy list item slot.
     */
    internal val `lambda$1018841815`: @Composable LazyItemScope.() -> Unit = {
        WellnessPageIntro(
            stringResource(R.string.settings),
            stringResource(R.string.wellness_settings_subtitle)
        )
    }

    internal val `lambda$-253013572`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.forget_scanner))
    }
}
