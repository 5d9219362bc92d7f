package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController
import kotlinx.coroutines.flow.FlowCollector

/** Marks the conversation as read up to each non-blank message id it receives. */
internal class ReadMarkingCollector(private val controller: ConversationController) : FlowCollector<String> {
    override suspend fun emit(messageId: String) {
        // Blank or whitespace-only ids are skipped. Repeated ids are passed on each time they
        // arrive.
        if (messageId.isNotBlank()) controller.markReadUpTo(messageId)
    }
}
