/*
 * Wraps a plain callback as a Compose disposable-effect result, running the callback when dispose
 * is called.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.runtime.DisposableEffectResult

class DeviceScreenDisposableEffectResult(
    private val onDisposeEffect: () -> Unit
) : DisposableEffectResult {
    override fun dispose() = onDisposeEffect()
}
