/*
 * Trims the user's text fields, gives a blank cloud UUID a random value, then inserts a new user
 * (id 0) and selects it, or updates an existing one.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.data.local.UserEntity

import java.util.UUID

internal suspend fun BioMatrixViewModel.saveUser(user: UserEntity, cleanName: String) {
    val cleanGender = user.gender.trim()
    val cleanEmail = user.email.trim()
    val cleanTelephone = user.telephone.trim()
    val cleanNotes = user.notes.trim()
    val cloudUuid = user.cloudUuid.ifBlank { UUID.randomUUID().toString() }
    val safeUser = user.copy(
        fullName = cleanName,
        gender = cleanGender,
        email = cleanEmail,
        telephone = cleanTelephone,
        notes = cleanNotes,
        cloudUuid = cloudUuid,
    )
    // Only a newly inserted user becomes the selected user; an update leaves the selection alone.
    if (safeUser.id == 0L) {
        val id = dao.insertUser(safeUser)
        _selectedUserId.value = id
    } else {
        dao.updateUser(safeUser)
    }
}
