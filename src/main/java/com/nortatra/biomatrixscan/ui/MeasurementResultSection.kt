/*
 * Lists the result sections; ordinal and entries follow this declaration order.
 */
package com.nortatra.biomatrixscan.ui

/**
 * Sections of a measurement result.
 */
enum class MeasurementResultSection {
    Ecg,
    BodyChanges,
    IntegralIndices,
    StandardHrv,
    HeartActivity,
    FunctionalState,
    BiologicalAge,
    DailyForecast,
    AuraAndChakras,
    Meridians,
}
