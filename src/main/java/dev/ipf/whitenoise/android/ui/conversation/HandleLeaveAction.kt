/*
 * Turns the controller's leave decision into one of two Compose states the caller observes: a
 * transfer-admin flag, or a pending top-bar leave action.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.core.LeaveAction
import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun handleLeaveAction(
    controller: ConversationController,
    showTransferAdminFirst: MutableState<Boolean>,
    pendingTopBarLeaveAction: MutableState<LeaveAction?>,
) {
    when (val action = controller.leaveAction()) {
        // SoleAdminMustTransfer only raises the flag and leaves pendingTopBarLeaveAction
        // unchanged.
        LeaveAction.SoleAdminMustTransfer -> showTransferAdminFirst.value = true
        // The other two cases store the action itself, so it stays clear which one it was.
        LeaveAction.SoleMemberDeletesGroup,
        LeaveAction.Standard,
        -> pendingTopBarLeaveAction.value = action
    }
}
