/*
 * Flips the group's archived flag by passing its negation to the controller.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun toggleArchived(controller: ConversationController) {
    controller.setArchived(!controller.group.archived)
}
