/*
 * Maps design-space coordinates to drawing space by uniform scaling, then offsetting; e.g. left
 * 10, scale 2 maps design x 5 to 20.
 */
package com.nortatra.biomatrixscan.report

data class EasternDesignViewport(
    val left: Float,
    val top: Float,
    val scale: Float,
    val designWidth: Float,
    val designHeight: Float,
) {
    fun mapX(designX: Float): Float = left + (designX * scale)
    fun mapY(designY: Float): Float = top + (designY * scale)
}
