/*
 * Reaction UI for a message: a chip that sums up the reaction tallies, a sheet listing who reacted
 * with what, and a dialog for picking the quick-reaction set. The chip and the sheet only display
 * their inputs and report taps or removals through callbacks. The dialog keeps a working selection
 * locally until it is saved, and the caller decides how to store it and when to close.
 */
package dev.ipf.whitenoise.android.ui.conversation.reactions

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.ReactionTallyFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.Reactor
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.composer.CommonReactionEmojis
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiCell
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply

/**
 * Tallies are shown in the given order as emoji and count, separated by two spaces. For example,
 * thumbs-up 3 and heart 1 give "👍 3  ❤️ 1". An empty list gives an empty chip.
 */
@Composable
fun ReactionSummaryChip(tallies: List<ReactionTallyFfi>, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            text = tallies.joinToString("  ") { "${it.emoji} ${it.count}" },
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

/** Own rows offer removal when [onRemoveReaction] is given. */
@Composable
fun ReactionDetailsSheet(
    reactors: List<Reactor>,
    appState: WhiteNoiseAppState,
    onRemoveReaction: ((String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            stringResource(R.string.reactions_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        // There is one row per reactor entry, with no grouping, so someone who reacted with two
        // emojis appears twice.
        reactors.forEach { reactor ->
            Row(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(reactor.emoji, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.width(16.dp))
                Text(senderTitleForReply(reactor.pubkeyHex, appState), Modifier.weight(1f))
                // Removal is offered only on the user's own rows, and only when a callback is
                // given. It passes that row's emoji so the caller knows which reaction to remove.
                if (reactor.isSelf && onRemoveReaction != null) {
                    TextButton(onClick = { onRemoveReaction(reactor.emoji) }) { Text(stringResource(R.string.reaction_remove)) }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun CustomizeReactionsDialog(
    current: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
    onReset: () -> Unit,
) {
    // Keyed on current, so a new current list resets the working selection and drops any unsaved
    // toggles.
    var chosen by remember(current) { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.quick_reactions_title)) },
        text = {
            FlowRow {
                (current + CommonReactionEmojis).distinct().forEach { emoji ->
                    EmojiCell(emoji, emoji in chosen) { chosen = if (emoji in chosen) chosen - emoji else chosen + emoji }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(chosen) }, enabled = chosen.isNotEmpty()) {
                Text(stringResource(R.string.quick_reactions_save))
            }
        },
        dismissButton = {
            Row {
                // Reset calls onReset without touching the working selection, and the dialog stays
                // open unless the caller closes it.
                TextButton(onClick = onReset) { Text(stringResource(R.string.quick_reactions_reset)) }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
        },
    )
}
