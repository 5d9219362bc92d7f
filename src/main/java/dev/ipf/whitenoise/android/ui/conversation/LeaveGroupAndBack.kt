/*
 * Leaves the group through the controller and navigates back only if that succeeds.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun leaveGroupAndBack(
    controller: ConversationController,
    onBack: () -> Unit,
) {
    if (controller.leaveGroup()) onBack()
}
