package com.nortatra.biomatrixscan.signal

/** Side of a meridian's bar: below 60 is cold, above 80 is heat. */
enum class MeridianActivityState { COLD, BALANCED, HEAT }
