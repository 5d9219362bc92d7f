package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.InvitePreviewActionBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.RemovedMemberComposerNotice
import kotlin.ranges.coerceIn
import kotlin.text.trimEnd

internal fun closeCustomizeToReactionSheet(customizeReactionsOpen: MutableState<Boolean>) {
    customizeReactionsOpen.value = false
}

private fun confirmModeratorDelete(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // The confirmation closes first, so it is dismissed even when no delete is launched.
    moderatorDeleteConfirmationOpen.value = false
    // Deletes only when deleting for everyone is allowed and the message is someone else's while
    // the user is an admin.
    if (canDeleteForEveryone && requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin)) {
        launchConfirmedDeleteForEveryone(
            appState = appState,
            controller = controller,
            record = record,
        )
    }
}

internal fun sendReaction(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    appState.launchMutation {
        controller.toggleReaction(record, emoji)
    }
}

// Places the content shifted up by the overlap.
private fun Placeable.PlacementScope.placeWithOverlap(placeable: Placeable, overlap: Int) {
    // Negative y moves the content upward, so an overlap of 8 puts its top 8px above the slot.
    placeable.place(0, -overlap)
}

/**
 * True only for another sender's message when the current user is an admin. The user's own
 * messages never need this confirmation.
 */
fun requiresModeratorDeleteConfirmation(
    mine: Boolean,
    selfIsAdmin: Boolean,
): Boolean = !mine && selfIsAdmin

/**
 * lineEnd is clamped to 0..length, so a negative value gives an empty string and one past the end
 * keeps the whole body. For example, "hello world" with lineEnd 6 takes "hello " and trims it to
 * "hello".
 */
fun clippedMessageBodyText(bodyText: String, lineEnd: Int): String =
    bodyText.substring(0, lineEnd.coerceIn(0, bodyText.length)).trimEnd()

@Composable
private fun composerBarSection(
    composerGate: ComposerGate,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    readOnly: Boolean,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    groupIdHex: String,
    editingRecord: AppMessageRecordFfi?,
    messageTextCopy: MessageTextCopy,
    mentionCandidates: List<MentionCandidate>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
) {
    when (composerGate) {
        // While the gate is pending, this reserves 64dp above the navigation bar and keyboard
        // insets in place of a composer.
        ComposerGate.PENDING -> Spacer(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .height(64.dp),
        )
        ComposerGate.NOTICE -> RemovedMemberComposerNotice()
        ComposerGate.INVITE -> InvitePreviewActionBar(
            busy = inviteMutationInFlight,
            onJoin = onJoinInvite,
            onDecline = onDeclineInvite,
        )
        // A read-only conversation at this gate shows no composer at all.
        ComposerGate.COMPOSER -> if (!readOnly) {
            ComposerBar(
                replyingTo = controller.replyingTo,
                messageTextCopy = messageTextCopy,
                onCancelReply = remember(controller) { { controller.replyingTo = null } },
                onSend = remember(appState, controller) {
                    { text: String, onAccepted: () -> Unit ->
                        sendComposerText(appState, controller, text, onAccepted)
                    }
                },
                draft = appState.draftFor(groupIdHex).orEmpty(),
                onDraftChange = remember(appState, groupIdHex) {
                    { text: String -> appState.setDraft(groupIdHex, text) }
                },
                scopeId = groupIdHex,
                editing = controller.editingMessageId,
                originalEditText = editingRecord?.let(controller::displayedText),
                onCancelEdit = remember(controller) { { controller.editingMessageId = null } },
                appInfo = appState,
                mentionCandidates = mentionCandidates,
                mentionPickerEnabled = mentionPickerEnabled,
                enterKeyBehavior = appState.enterKeyBehavior,
                textState = composerTextState,
            )
        }
    }
}

private fun sendComposerText(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    text: String,
    onAccepted: () -> Unit,
) {
    appState.launchMutation {
        controller.send(text, onAccepted)
    }
}
