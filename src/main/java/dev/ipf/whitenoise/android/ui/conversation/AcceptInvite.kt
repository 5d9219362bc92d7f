/*
 * Suspends until the controller's acceptInvite call completes, adding no logic of its own.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun acceptInvite(
    controller: ConversationController,
) {
    controller.acceptInvite()
}
