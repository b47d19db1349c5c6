package com.nortatra.biomatrixscan.signal

/** Documented scale: cold 0-49, slight imbalance 50-59, balanced 60-80, heat 81-100. */
enum class MeridianActivityBand { COLD, SLIGHT_IMBALANCE, BALANCED, HEAT }
