package com.nortatra.biomatrixscan.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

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
