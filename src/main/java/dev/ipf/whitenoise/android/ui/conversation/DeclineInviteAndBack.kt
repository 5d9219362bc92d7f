/*
 * Calls onBack only when the controller's declineInvite returns true; on false the screen stays
 * put.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun declineInviteAndBack(
    controller: ConversationController,
    onBack: () -> Unit,
) {
    if (controller.declineInvite()) {
        onBack()
    }
}
