/*
 * Bundles a figure kind with its optional bitmap and neutral paths.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.ui.graphics.ImageBitmap

internal data class AuraHumanArtwork(
    val kind: AuraHumanKind,
    val image: ImageBitmap?,
    val neutral: AuraHumanPaths?,
)
