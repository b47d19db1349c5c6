/*
 * Holds ready-made composable lambdas that other screens pass into content slots: button labels,
 * dialog titles and messages, list headers, empty-state panels, icons and form field labels. Each
 * lambda reads its text from string resources when it is composed, so the shown text follows the
 * app's current resources. Because they are vals on an object, every caller gets the same lambda
 * instance on each composition. The receiver type decides where each one fits: RowScope for
 * row-based button content, LazyItemScope for lazy list items, and no receiver for plain slots.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold

object ComposableSingletons {
    /**
     * Draws nothing; use it where a content parameter must be given but nothing should appear.
     */
    internal val emptyContent: @Composable () -> Unit = @Composable {}

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, which lay out
     * their children in a Row. The receiver itself is not used inside.
     */
    internal val cancelTextButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    internal val seeDetailButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.see_detail))
    }

    internal val deleteOutlinedButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.delete))
    }

    internal val uploadToCloudButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.upload_to_cloud))
    }

    internal val uploadToCloudText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.upload_to_cloud))
    }

    internal val confirmCloudUploadMessage: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.confirm_cloud_upload_message))
    }

    /**
     * Shows the same cancel label as cancelTextButton. Each numbered copy is a separate instance,
     * so editing one leaves the others as they are.
     */
    internal val cancelTextButton1: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    internal val deleteResultTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.delete_result_title))
    }

    internal val deleteButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.delete))
    }

    internal val cancelTextButton2: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    internal val retrieveCloudResult: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.retrieve_cloud_result))
    }

    internal val cloudId: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.cloud_id))
    }

    internal val retrieveButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.retrieve))
    }

    internal val cancelTextButton3: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    /**
     * The LazyItemScope receiver lets this be passed straight to a LazyColumn item as its content.
     * It shows the welcome title with the overview subtitle through WellnessPageIntro.
     */
    internal val wellnessWelcomeIntro: @Composable LazyItemScope.() -> Unit = @Composable {
        WellnessPageIntro(
            title = stringResource(R.string.wellness_welcome),
            subtitle = stringResource(R.string.wellness_overview_subtitle),
        )
    }

    internal val addUserButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.add_user))
    }

    internal val startScanningButton: @Composable RowScope.() -> Unit = @Composable {
        // This is the only button label here with an explicit font weight. The others use the
        // default weight of the surrounding text style.
        Text(stringResource(R.string.start_scanning), fontWeight = FontWeight.Medium)
    }

    internal val cloudOutlinedButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cloud))
    }

    /**
     * Used as a list item when there are no measurements to show. The message is rendered through
     * EmptyPanel.
     */
    internal val noMeasurementsPanel: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyPanel(stringResource(R.string.no_measurements))
    }

    /**
     * The content description comes from the edit string, so screen readers announce the action.
     * The icon has a fixed 20 dp size and the signature gold tint.
     */
    internal val editIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = stringResource(R.string.edit),
            modifier = Modifier.size(20.dp),
            tint = signatureGold
        )
    }

    internal val confirmDeleteButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.confirm_delete))
    }

    internal val cancelTextButton4: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    internal val deleteUserTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.delete_user_title))
    }

    /**
     * Same layout as wellnessWelcomeIntro, but with the users title and subtitle.
     */
    internal val usersIntro: @Composable LazyItemScope.() -> Unit = @Composable {
        WellnessPageIntro(
            title = stringResource(R.string.users),
            subtitle = stringResource(R.string.wellness_users_subtitle),
        )
    }

    internal val addUserButton2: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.add_user))
    }

    internal val noUsersPanel: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyPanel(stringResource(R.string.no_users))
    }

    /**
     * Identical to editIcon. Changes to size or tint must be made in both if the two should keep
     * looking the same.
     */
    internal val editIcon2: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = stringResource(R.string.edit),
            modifier = Modifier.size(20.dp),
            tint = signatureGold
        )
    }

    /**
     * Same 20 dp size as the edit icons, but tinted ash instead of gold. This sets the delete
     * action apart visually.
     */
    internal val deleteIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = stringResource(R.string.delete),
            modifier = Modifier.size(20.dp),
            tint = ash
        )
    }

    internal val cancelTextButton5: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    /**
     * These no-receiver text lambdas fit label-style slots. The user form fields that follow use
     * the same pattern.
     */
    internal val fullNameText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.full_name))
    }

    internal val emailText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.email))
    }

    internal val telephoneText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.telephone))
    }

    internal val saveUserButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.save_user))
    }

    /**
     * Notes field label. Like the other labels, it is resolved from resources each time it is
     * composed.
     */
    internal val notesText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.notes))
    }
}
