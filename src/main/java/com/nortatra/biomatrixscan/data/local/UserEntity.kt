package com.nortatra.biomatrixscan.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.ZoneId

@Entity(
    tableName = "users",
    indices = [Index(value = ["cloudUuid"], unique = true)],
)
/**
 * id 0 lets Room assign the key on insert. createdAtEpochMs is taken when the object is built, not
 * when the row is written.
 */
data class UserEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fullName: String,
    val birthYear: Int,
    val birthMonth: Int = 1,
    val birthDay: Int = 1,
    val gender: String = "",
    val email: String = "",
    val telephone: String = "",
    val notes: String = "",
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    /**
     * Stable cloud identifier for the patient this row mirrors. Empty until linked.
     * The unique index keeps two local rows from binding themselves to the same cloud patient.
     */
    val cloudUuid: String = "",
)

internal fun UserEntity.ageAt(epochMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): Int {
    val safeMonth = birthMonth.coerceIn(1, 12)
    // A day past the month's end is clamped, e.g. day 31 in April becomes 30.
    val safeDay = birthDay.coerceIn(1, YearMonth.of(birthYear, safeMonth).lengthOfMonth())
    val birthDate = LocalDate.of(birthYear, safeMonth, safeDay)
    val today = Instant.ofEpochMilli(epochMs.coerceAtLeast(1L)).atZone(zoneId).toLocalDate()
    // Never below 1, even for a future birth date.
    return Period.between(birthDate, today).years.coerceAtLeast(1)
}
