/*
 * Draws the two ways a message's actions are offered: a long-press popup menu and a full-screen
 * dialog for reading a long message. ActionMenuPosition places the popup beside the bubble.
 * MessageActionMenu fills it with an optional quick-reaction row and then menu items built by
 * MessageMenuItem. MessageFullScreenView shows a header, the scrollable body, a wrapping row of
 * FullViewAction buttons and the caller's composer. Neither keeps state of its own: visibility
 * comes from the caller through expanded or onDismiss, and every choice goes back through a
 * callback. Both share the icons in MessageActionComposables.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiCell
import kotlin.math.roundToInt

/**
 * The label is a string resource id, resolved during composition, and the icon goes in the leading
 * slot, so every menu row lines up the same way.
 */
@Composable
internal fun MessageMenuItem(label: Int, icon: @Composable () -> Unit, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = onClick, leadingIcon = icon)
}

/** At the long-press height (else below the bubble), on the sender's side. */
private class ActionMenuPosition(private val anchorWindowY: Float?, private val mine: Boolean) : PopupPositionProvider {
    /**
     * When the long-press height is known it wins over the bubble's bottom edge. The result is
     * then clamped so that the whole popup stays inside the window.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Own messages align the popup's right edge with the bubble's right edge. For example, an
        // anchor right of 1000 and a popup 600 wide give x = 400. Other messages align with the
        // bubble's left edge.
        val x = if (mine) anchorBounds.right - popupContentSize.width else anchorBounds.left
        val y = anchorWindowY?.roundToInt() ?: anchorBounds.bottom
        // Clamping example: in a 1080 by 2000 window a 600 by 700 popup requested at y = 1500 is
        // moved to y = 1300. coerceAtLeast(0) keeps the upper bound from going below zero when the
        // popup is larger than the window, because coerceIn throws when max < min. Such a popup is
        // pinned at 0.
        return IntOffset(
            x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}

/** The long-press menu: quick reactions, the emoji picker, the allowed actions. */
@Composable
internal fun MessageActionMenu(
    expanded: Boolean,
    anchorWindowY: Float?,
    mine: Boolean,
    canReply: Boolean,
    canReact: Boolean,
    canDeleteForMe: Boolean,
    canDeleteForEveryone: Boolean,
    canEdit: Boolean,
    canForward: Boolean,
    canSelect: Boolean,
    quickReactionEmojis: List<String>,
    onDismiss: () -> Unit,
    onQuickReaction: (String) -> Unit,
    onOpenEmojiPicker: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onSelect: () -> Unit,
    onCopy: () -> Unit,
    onInfo: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
) {
    // Returning before the Popup takes it out of composition entirely, so its scroll position is
    // lost each time the menu closes.
    if (!expanded) return
    Popup(
        popupPositionProvider = remember(anchorWindowY, mine) { ActionMenuPosition(anchorWindowY, mine) },
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(shape = RoundedCornerShape(16.dp), tonalElevation = 3.dp, shadowElevation = 6.dp) {
            // The width is fixed, and calculatePosition clamps using the measured popup size.
            Column(Modifier.width(240.dp).padding(vertical = 4.dp)) {
                if (canReact) {
                    Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the emojis whatever width the picker button leaves.
                        // Scrolling keeps a long emoji list from pushing that button off the row.
                        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                            // A tap reports only the emoji. The menu does not close itself, so
                            // onQuickReaction must call for dismissal if that is wanted.
                            quickReactionEmojis.forEach { emoji -> EmojiCell(emoji, false) { onQuickReaction(emoji) } }
                        }
                        IconButton(onClick = onOpenEmojiPicker, content = MessageActionComposables.emojiPickerIcon)
                    }
                }
                if (canReply) MessageMenuItem(R.string.message_reply, MessageActionComposables.replyIcon, onReply)
                if (canEdit) MessageMenuItem(R.string.message_edit, MessageActionComposables.editIcon, onEdit)
                if (canSelect) MessageMenuItem(R.string.message_select, MessageActionComposables.selectIcon, onSelect)
                // Copy and info have no permission flag and are listed for every message.
                MessageMenuItem(R.string.message_copy, MessageActionComposables.copyIcon, onCopy)
                if (canForward) MessageMenuItem(R.string.message_forward, MessageActionComposables.forwardIcon, onForward)
                MessageMenuItem(R.string.message_info, MessageActionComposables.infoIcon, onInfo)
                if (canDeleteForMe) MessageMenuItem(R.string.message_delete_for_me, MessageActionComposables.deleteForMeIcon, onDeleteForMe)
                // Delete for everyone is placed last, after delete for me.
                if (canDeleteForEveryone) {
                    MessageMenuItem(R.string.delete_for_everyone, MessageActionComposables.deleteForEveryoneIcon, onDeleteForEveryone)
                }
            }
        }
    }
}

/**
 * A text button with the icon, a 6dp gap, then the resolved label.
 */
@Composable
private fun FullViewAction(label: Int, icon: @Composable () -> Unit, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(stringResource(label))
    }
}

/** A long message in full, with its actions and the composer. */
@Composable
internal fun MessageFullScreenView(
    senderName: String,
    sender: String,
    avatarUrl: String?,
    body: String?,
    time: String,
    showStatus: Boolean,
    status: MessageStatus,
    canReply: Boolean,
    canReact: Boolean,
    canDeleteForMe: Boolean,
    canDeleteForEveryone: Boolean,
    onReply: () -> Unit,
    onReact: () -> Unit,
    onCopy: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onDismiss: () -> Unit,
    composer: @Composable () -> Unit,
) {
    // Turning off the platform default width lets the Surface fill the whole screen instead of a
    // centred dialog box.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            // systemBarsPadding keeps the header and composer clear of the status and navigation
            // bars.
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, stringResource(R.string.message_close))
                    }
                    Avatar(senderName, sender, 40.dp, avatarUrl)
                    Column {
                        Text(senderName, style = MaterialTheme.typography.titleMedium)
                        // The footer uses the same time and status as the bubble, coloured for the
                        // header.
                        MessageInlineFooter(time, MaterialTheme.colorScheme.onSurfaceVariant, showStatus, status, null, null)
                    }
                }
                // A null body shows as empty text. weight(1f) gives the body all the height left
                // between the header and the actions, so the actions and composer stay visible
                // while long text scrolls. Padding comes after verticalScroll so it scrolls along
                // with the text.
                Text(
                    text = body.orEmpty(),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                )
                // Buttons wrap onto further lines when they do not fit. This view offers fewer
                // actions than the popup menu, with no edit, forward, select or info.
                FlowRow(Modifier.padding(horizontal = 8.dp)) {
                    if (canReply) FullViewAction(R.string.message_reply, MessageActionComposables.replyIcon, onReply)
                    if (canReact) FullViewAction(R.string.message_react, MessageActionComposables.emojiPickerIcon, onReact)
                    FullViewAction(R.string.message_copy, MessageActionComposables.copyIcon, onCopy)
                    if (canDeleteForMe) FullViewAction(R.string.message_delete_for_me, MessageActionComposables.deleteForMeIcon, onDeleteForMe)
                    if (canDeleteForEveryone) {
                        FullViewAction(R.string.delete_for_everyone, MessageActionComposables.deleteForEveryoneIcon, onDeleteForEveryone)
                    }
                }
                // The composer slot is drawn last, at the bottom of the screen.
                composer()
            }
        }
    }
}
