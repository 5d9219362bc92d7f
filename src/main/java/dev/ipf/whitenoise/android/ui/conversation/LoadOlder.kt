/*
 * Suspends until the controller's loadOlder call completes, adding no logic of its own.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun loadOlder(
    controller: ConversationController,
) {
    controller.loadOlder()
}
