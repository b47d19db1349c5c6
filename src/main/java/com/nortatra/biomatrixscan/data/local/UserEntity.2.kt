package com.nortatra.biomatrixscan.data.local

import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.ZoneId

internal fun UserEntity.ageAt(epochMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): Int {
    val safeMonth = birthMonth.coerceIn(1, 12)
    // A day past the month's end is clamped, e.g. day 31 in April becomes 30.
    val safeDay = birthDay.coerceIn(1, YearMonth.of(birthYear, safeMonth).lengthOfMonth())
    val birthDate = LocalDate.of(birthYear, safeMonth, safeDay)
    val today = Instant.ofEpochMilli(epochMs.coerceAtLeast(1L)).atZone(zoneId).toLocalDate()
    // Never below 1, even for a future birth date.
    return Period.between(birthDate, today).years.coerceAtLeast(1)
}
