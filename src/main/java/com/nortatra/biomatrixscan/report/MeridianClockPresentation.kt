/*
 * Converts a timestamp's hour in the given zone into one of twelve two-hour slot indices, 0 to 11.
 */
package com.nortatra.biomatrixscan.report

import java.time.Instant
import java.time.ZoneId

fun activeMeridianIndexAt(
    measuredAtEpochMs: Long,
    zoneId: ZoneId = ZoneId.systemDefault()
): Int {
    val hour = Instant.ofEpochMilli(measuredAtEpochMs).atZone(zoneId).hour
    return activeMeridianIndexForHour(hour)
}

fun activeMeridianIndexForHour(hourOfDay: Int): Int {
    require(hourOfDay in 0..23)
    // Adding 1 before halving makes each slot start on an odd hour: 23 and 0 give 0, 1 and 2 give
    // 1, and 22 gives 11.
    return ((hourOfDay + 1) % 24) / 2
}
