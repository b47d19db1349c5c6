/*
 * Collects a flow of Long values and, on each emission, speaks a fixed accessibility announcement
 * and replays an optional sound; the emitted value is ignored.
 */
package com.nortatra.biomatrixscan.ui

import android.media.MediaPlayer
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CompletionAnnouncer(
    private val rootView: View,
    private val completionAnnouncement: String,
    private val completionPlayer: MediaPlayer?,
    private val scope: CoroutineScope
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        @Suppress("DEPRECATION")
        rootView.announceForAccessibility(completionAnnouncement)
        completionPlayer?.let { player ->
            runCatching {
                // Pausing and seeking to zero makes a repeated emission restart the sound from the
                // beginning.
                if (player.isPlaying) player.pause()
                player.seekTo(0)
                player.start()
            }
        }
    }
}
