/*
 * No-argument callback that passes its user's id to the selection handler.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.data.local.UserEntity

internal class UserSelectAction(
    private val onSelectUser: (Long) -> Unit,
    private val user: UserEntity
) : () -> Unit {
    override fun invoke() = onSelectUser(user.id)
}
