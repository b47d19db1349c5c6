/*
 * Sets the view's keep-screen-on flag back to the value given at construction when the Compose
 * effect is disposed.
 */
package com.nortatra.biomatrixscan.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val rootView: View,
    private val previous: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previous
    }
}
