package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/**
 * These extensions only rename value so call sites say which state they touch. Writing still goes
 * through MutableState and triggers recomposition.
 */
private var MutableState<Float?>.longPressWindowY: Float?
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Float>.rowBoundsTopPx: Float
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Float>.swipeDrag: Float
    get() = value
    set(updated) {
        value = updated
    }

/**
 * Read-only because this State is produced elsewhere, not written here.
 */
private val State<Float>.animatedSwipeOffset: Float
    get() = value

private var MutableState<Boolean>.emojiPickerOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.expandedFullView: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.infoSheetOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.forwardSheetOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.editHistoryOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.reactionSheetOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.customizeReactionsOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.restoreReactionPickerExpanded: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.moderatorDeleteConfirmationOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private fun beginReply(
    readOnly: Boolean,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    // In read-only mode the reply is ignored and the menu is left open.
    if (readOnly) return
    controller.replyingTo = record
    onActionMenuOpenChange(false)
}

private fun openInfoSheet(
    onActionMenuOpenChange: (Boolean) -> Unit,
    infoSheetOpen: MutableState<Boolean>,
) {
    onActionMenuOpenChange(false)
    infoSheetOpen.infoSheetOpen = true
}

private fun launchConfirmedDeleteForEveryone(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    // Runs asynchronously, so this returns before deletion finishes.
    appState.launchMutation {
        controller.deleteMessage(record)
    }
}

private fun requestDeleteForEveryone(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // Without permission this does nothing, and the menu stays open.
    if (!canDeleteForEveryone) return

    // When the check asks for confirmation, nothing is deleted here; the dialog must later call
    // launchConfirmedDeleteForEveryone. Otherwise deletion is launched at once.
    if (requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin())) {
        moderatorDeleteConfirmationOpen.moderatorDeleteConfirmationOpen = true
    } else {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

private fun reactWithEmoji(
    deleted: Boolean,
    readOnly: Boolean,
    onReactionEmojiPicked: (String) -> Unit,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    if (deleted || readOnly) return
    // The picker callback runs before the toggle is queued, so it fires whether or not the
    // mutation later succeeds.
    onReactionEmojiPicked(emoji)

    appState.launchMutation {
        controller.toggleReaction(emoji, record)
    }
}

private fun copyMessageText(
    clipboard: ClipboardManager,
    displayedBody: String,
    appState: WhiteNoiseAppState,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    clipboard.setText(AnnotatedString(displayedBody))
    appState.present(R.string.copied)
    onActionMenuOpenChange(false)
}

private fun beginForward(
    forwardBody: String?,
    onActionMenuOpenChange: (Boolean) -> Unit,
    forwardSheetOpen: MutableState<Boolean>,
) {
    // A null body means nothing can be forwarded, so the menu stays open and no sheet opens.
    if (forwardBody == null) return
    onActionMenuOpenChange(false)
    forwardSheetOpen.forwardSheetOpen = true
}
