/*
 * Bottom sheets opened from a message: its info, its edit history, and a picker for forwarding it
 * to other chats. SheetTitle and SheetRow give every sheet the same title and label-over-value
 * layout. Results go out through callbacks. Only the forward sheet keeps local state, the set of
 * chosen group ids, which lives as long as the sheet stays composed.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.messageDateTime

/**
 * A title row with the same horizontal inset as SheetRow, so titles and rows line up.
 */
@Composable
private fun SheetTitle(label: Int) {
    Text(
        stringResource(label),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}

/**
 * The click is added only when onClick is given, so plain rows are not tap targets. Padding comes
 * after clickable, so the ripple covers the padded area.
 */
@Composable
private fun SheetRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Tapping the key copies it. */
@Composable
internal fun MessageInfoSheet(
    item: TimelineMessage,
    mine: Boolean,
    senderName: String,
    senderNpub: String,
    onDismiss: () -> Unit,
    onCopy: (String) -> Unit,
) {
    // Rows are the sender, the public key, the time sent and, for own messages only, the delivery
    // status.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        SheetTitle(R.string.message_info)
        SheetRow(stringResource(R.string.message_info_sender), senderName)
        // The trailing lambda becomes the row's onClick. The sheet stays open after copying.
        SheetRow(stringResource(R.string.message_info_public_key), senderNpub) { onCopy(senderNpub) }
        // The time comes from the record's recordedAt and is shown under the sent-status label.
        SheetRow(stringResource(R.string.message_status_sent), messageDateTime(item.record.recordedAt))
        if (mine) SheetRow(stringResource(R.string.message_info_status), stringResource(messageStatusLabel(item.status).first))
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
internal fun EditHistorySheet(
    originalText: String,
    recordedAt: ULong,
    editState: EditState,
    onDismiss: () -> Unit,
) {
    // The column scrolls so that a long edit history still fits in the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SheetTitle(R.string.edit_history)
            // The original text comes first, then each edit in history order, numbered from 1. For
            // example, index 0 is shown as edit 1.
            SheetRow(stringResource(R.string.edit_history_original, messageDateTime(recordedAt)), originalText)
            editState.history.forEachIndexed { index, edit ->
                SheetRow(stringResource(R.string.edit_history_edit, index + 1, messageDateTime(edit.recordedAt)), edit.text)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Recent chats other than the source, not pending invites. */
@Composable
internal fun ForwardMessageSheet(
    appState: WhiteNoiseAppState,
    body: String,
    sourceGroupIdHex: String,
    onDismiss: () -> Unit,
    onForward: (List<String>) -> Unit,
) {
    // Chats are read from the controller on each composition. A null controller gives an empty
    // list, so only the header shows and sending stays disabled.
    val chats = appState.chatsController?.items.orEmpty()
        .filter { it.group.groupIdHex != sourceGroupIdHex && !it.group.pendingInvite }
    // Holds the chosen group ids, and survives recomposition while the sheet is shown.
    val chosen = remember { mutableStateListOf<String>() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        SheetTitle(R.string.forward_message)
        Text(
            body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        // weight(1f, fill = false) lets the list shrink to its content while never pushing the
        // send button off the sheet.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            item(content = MessageActionComposables.recentChatsHeader)
            // Keying by chat id keeps each row's identity stable when the list changes.
            items(chats, key = { it.id }) { chat ->
                val groupIdHex = chat.group.groupIdHex
                Row(
                    Modifier
                        .fillMaxWidth()
                        .toggleable(groupIdHex in chosen) { if (it) chosen += groupIdHex else chosen -= groupIdHex }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onCheckedChange null the checkbox only displays the state, and taps go
                    // to the row's toggleable.
                    Checkbox(checked = groupIdHex in chosen, onCheckedChange = null)
                    Text(chat.title, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(12.dp))
                }
            }
        }
        // Sending passes a copy of the chosen ids and then dismisses. The button is disabled until
        // at least one chat is chosen.
        Button(
            onClick = {
                onForward(chosen.toList())
                onDismiss()
            },
            enabled = chosen.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().padding(20.dp),
        ) { Text(stringResource(R.string.composer_send)) }
    }
}
