/*
 * Lists twenty-eight keys, running from heart rate and interval counts through regulation and
 * state scores, RR and spectral measures, to calendar and biological age.
 */
package com.nortatra.biomatrixscan.report

/**
 * Stable identity for one quantitative comparison value.
 */
enum class ComparisonMetricKey {
    HeartRate,
    Reliability,
    TotalIntervals,
    AcceptedIntervals,
    VegetativeRegulation,
    NeurohumoralRegulation,
    FunctionalState,
    PsychoemotionalState,
    Adaptation,
    MeanRr,
    MinimumRr,
    MaximumRr,
    Sdnn,
    Rmssd,
    Pnn50,
    TensionIndex,
    VegetativeBalance,
    VegetativeRhythm,
    RegulationAdequacy,
    TotalPower,
    LfHfRatio,
    Vlf,
    Lf,
    Hf,
    EnergyResources,
    EnergyBalance,
    CalendarAge,
    BiologicalAge
}
