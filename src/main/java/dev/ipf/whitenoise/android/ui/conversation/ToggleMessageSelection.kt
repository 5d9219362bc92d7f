/*
 * Returns a callback that adds one message to the selection map, or removes it, keyed by its hex
 * id.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.snapshots.SnapshotStateMap

import dev.ipf.whitenoise.android.state.TimelineMessage

internal fun toggleMessageSelection(
    item: TimelineMessage,
    selectedMessages: SnapshotStateMap<String, BatchMessageSelection>,
    selectableMessages: Map<String, BatchMessageSelection>,
): () -> Unit = {
    val messageId = item.record.messageIdHex
    if (selectedMessages.containsKey(messageId)) {
        selectedMessages.remove(messageId)
    } else {
        // Only ids present in selectableMessages can be added, and the value stored is the one
        // from that map; any other id does nothing.
        selectableMessages[messageId]?.let { selectedMessages[messageId] = it }
    }
}
