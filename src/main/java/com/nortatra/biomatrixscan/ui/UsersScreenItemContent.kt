/*
 * Shows one row of a lazy users list as a card and forwards taps on it to the selection callback.
 * The class holds the full list and the shared editor and delete state. A lazy list calls invoke
 * with a row index, which looks up that user and hands the same MutableState holders to
 * UserCardContent. So every row writes into one shared set of state objects.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.ui.theme.SignatureGold

/** Item content of the users list: one selectable card per user. */
class UsersScreenItemContent(
    private val items: List<UserEntity>,
    private val selectedUserId: Long?,
    private val onSelectUser: (UserEntity) -> Unit,
    private val editingUser: MutableState<UserEntity?>,
    private val showEditor: MutableState<Boolean>,
    private val deleteCandidate: MutableState<UserEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val user = items[index]
        val isSelected = user.id == selectedUserId

        // The tag "user-<id>" lets UI tests find a given user's card, for example "user-7".
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("user-${user.id}")
                .clickable { onSelectUser(user) },
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) {
                    // A selected card gets SignatureGold at 18% opacity as its fill and full gold
                    // as its border. The border stays 1.dp wide in both states; only its colour
                    // changes.
                    SignatureGold.copy(alpha = 0.18f)
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
            border = BorderStroke(
                width = 1.dp,
                color = if (isSelected) SignatureGold else Color.Transparent,
            ),
        ) {
            // The editor and delete holders are passed on, not copied, so changes made inside the
            // card reach the owner of this class.
            UserCardContent(
                user = user,
                isSelected = isSelected,
                editingUser = editingUser,
                showEditor = showEditor,
                deleteCandidate = deleteCandidate,
            )
        }
    }
}
