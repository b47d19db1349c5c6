/*
 * Groups the figure's body, head and collar outlines into one value.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.ui.graphics.Path

data class AuraHumanPaths(
    val body: Path,
    val head: Path,
    val collar: Path
)
