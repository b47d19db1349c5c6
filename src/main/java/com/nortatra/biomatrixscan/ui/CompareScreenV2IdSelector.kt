/*
 * Exposes a MeasurementComparisonProjection's id as a property reference whose getter signature
 * "getId()J" names a long-returning getId.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import kotlin.jvm.internal.PropertyReference1Impl

private object CompareScreenV2IdSelector : PropertyReference1Impl(
    MeasurementComparisonProjection::class.java,
    "id",
    "getId()J",
    0
) {
    /**
     * Any argument that is not a projection throws ClassCastException.
     */
    override fun get(value: Any?): Any? = (value as MeasurementComparisonProjection).id
}
