/*
 * Frees the media player when the Compose effect is disposed; a null player leaves nothing to
 * release.
 */
package com.nortatra.biomatrixscan.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class ReleasePlayerDisposable(
    private val completionPlayer: MediaPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        completionPlayer?.release()
    }
}
