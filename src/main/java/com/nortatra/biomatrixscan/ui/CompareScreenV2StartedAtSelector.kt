/*
 * Exposes a MeasurementComparisonProjection's startedAtEpochMs, a long epoch-millisecond value, as
 * a property reference with getter signature "getStartedAtEpochMs()J".
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import kotlin.jvm.internal.PropertyReference1Impl

private object CompareScreenV2StartedAtSelector : PropertyReference1Impl(
    MeasurementComparisonProjection::class.java,
    "startedAtEpochMs",
    "getStartedAtEpochMs()J",
    0
) {
    /**
     * Casting fails with ClassCastException for any other type.
     */
    override fun get(value: Any?): Any? = (value as MeasurementComparisonProjection).startedAtEpochMs
}
