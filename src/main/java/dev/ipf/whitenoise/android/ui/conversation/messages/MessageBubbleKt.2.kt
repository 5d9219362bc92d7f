package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.share.formatCoordinate
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser

/** Opens the shared location in a maps viewer; a failure to launch it is ignored. */
private fun ColumnScope.messageBubbleShareLocation(context: Context, sharedLocation: SharedLocation) {
    val uri = "https://maps.google.com/maps?q=${formatCoordinate(sharedLocation.latitude)}," +
        formatCoordinate(sharedLocation.longitude)
    // No app may be able to handle the view intent, so any launch failure is dropped instead of
    // crashing the tap handler.
    runCatching {
        // NEW_TASK lets this start from a context that is not an Activity, where Android would
        // otherwise refuse the launch.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Presents the tapped shared user's profile. */
private fun ColumnScope.messageBubbleOpenProfile(appState: WhiteNoiseAppState, sharedUser: SharedUser) {
    appState.presentProfile(sharedUser.npub)
}

/** Re-queues the failed upload of this message through the app state's mutation launcher. */
private fun ColumnScope.messageBubbleRetryUpload(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation { controller.retryUpload(item) }
}

/** Runs the media action for this message through the app state's mutation launcher. */
private fun ColumnScope.messageBubbleMediaAction(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation { controller.showMedia(item) }
}

/** Inline timestamp/status footer; tapping the edited label opens the edit history. */
@Composable
private fun ColumnScope.messageBubbleFooter(
    record: AppMessageRecordFfi,
    timestampColor: Color,
    mine: Boolean,
    deleted: Boolean,
    invalidated: Boolean,
    item: TimelineMessage,
    editedLabel: String,
    editState: EditState?,
    editHistoryOpen: MutableState<Boolean>,
) {
    val time = rememberedClockTime(record.recordedAt)
    // Read status applies only to the user's own messages that are neither deleted nor
    // invalidated.
    val canMarkRead = mine && !deleted && !invalidated
    MessageInlineFooter(
        timeText = time,
        timeColor = timestampColor,
        canMarkRead = canMarkRead,
        status = item.status,
        editedLabel = editedLabel,
        onEditedLabelClick =
            if (editState != null) {
                // Keyed on the state holder, so the click lambda keeps its identity across
                // recompositions and is rebuilt only when the holder changes.
                remember(editHistoryOpen) { { editHistoryOpen.value = true } }
            } else {
                // Without an edit state no click handler is passed.
                null
            },
    )
}

/// Layout of the message body's last line, used by the footer placement.
private var MutableState<TextLayoutResult?>.messageBubbleLastLineLayout: TextLayoutResult?
    get() = value
    set(value) {
        // Writing the state schedules recomposition of readers of this layout.
        this.value = value
    }

/// Layout of the full message body.
private var MutableState<TextLayoutResult?>.messageBubbleBodyFullLayout: TextLayoutResult?
    get() = value
    set(value) {
        this.value = value
    }
