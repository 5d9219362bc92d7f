package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.MarkdownMessageBody

// This file is an excerpt of the message bubble's top-level code: the body renderer and
// its small state helpers. The rest of the file is declared elsewhere. Members used here
// but declared elsewhere:
// private fun setLastLineLayout(lastLineLayout: MutableState<TextLayoutResult?>, result: TextLayoutResult)
// private fun getBodyFullLayout(bodyFullLayout: MutableState<TextLayoutResult?>): TextLayoutResult?
// private fun setBodyFullLayout(bodyFullLayout: MutableState<TextLayoutResult?>, result: TextLayoutResult)
// fun clippedMessageBodyText(bodyText: String, lineEnd: Int): String
private fun getMarkdownOverflows(markdownOverflows: MutableState<Boolean>): Boolean =
    markdownOverflows.value

private fun setMarkdownOverflows(markdownOverflows: MutableState<Boolean>, value: Boolean) {
    markdownOverflows.value = value
}

private const val MESSAGE_PREVIEW_LINE_COUNT = 18
private const val MESSAGE_PREVIEW_VISIBLE_LINE_COUNT = MESSAGE_PREVIEW_LINE_COUNT - 1

@Composable
private fun MessageBubbleBody(
    renderMarkdownBody: Boolean,
    collapsible: Boolean,
    maxBodyHeightPx: Float,
    markdownOverflows: MutableState<Boolean>,
    collapseMarkdown: Boolean,
    maxBodyHeightDp: Float,
    plainTextOverflows: Boolean,
    bodyTextToRender: String,
    lastLineLayout: MutableState<TextLayoutResult?>,
    bodyFullLayout: MutableState<TextLayoutResult?>,
    record: AppMessageRecordFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    markdownDocument: MarkdownDocumentFfi,
) {
    if (renderMarkdownBody) {
        val onMarkdownSizeChanged = remember(collapsible, maxBodyHeightPx, markdownOverflows) {
            { size: IntSize ->
                if (collapsible && size.height > maxBodyHeightPx) {
                    // The flag is only ever set here, never cleared. Once collapsed, the height
                    // cap keeps the reported height at or below the maximum, so a later measure
                    // could not detect overflow again.
                    setMarkdownOverflows(markdownOverflows, true)
                }
            }
        }
        val markdownModifier = Modifier
            .onSizeChanged(onMarkdownSizeChanged)
            .then(
                if (collapseMarkdown) {
                    // Content taller than the cap would otherwise draw outside the bubble.
                    Modifier
                        .heightIn(max = maxBodyHeightDp.dp)
                        .clipToBounds()
                } else {
                    Modifier
                },
            )

        Box(
            modifier = markdownModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Member snapshot per message; null until the member list has loaded.
            val mentionId = record.messageIdHex
            val messagesReady = controller.membersLoaded
            // Keyed on the message id and the loaded flag, not on the member list. Changes to the
            // list after loading do not refresh it while the message stays the same.
            val roster = remember(mentionId, messagesReady) {
                if (controller.membersLoaded) controller.members else null
            }
            // Stays null until the members have loaded, so no membership check is passed on.
            val isRosterMember = remember(appState, roster) {
                roster?.let { members ->
                    { pubkeyHex: String -> appState.isRosterMember(pubkeyHex, members) }
                }
            }
            val mentionDisplayName = remember(appState) {
                { pubkeyHex: String -> appState.mentionDisplayName(pubkeyHex) }
            }
            val onMentionClick = remember(appState) {
                { pubkeyHex: String -> appState.presentNostrProfile(pubkeyHex) }
            }
            val onAutoLinkLayout = remember(lastLineLayout) {
                { result: TextLayoutResult -> setLastLineLayout(lastLineLayout, result) }
            }
            MarkdownMessageBody(
                document = markdownDocument,
                resolvePubkeyDisplayName = mentionDisplayName,
                pubkeyIsGroupMember = isRosterMember,
                onMentionClick = onMentionClick,
                onAutoLinkLayout = onAutoLinkLayout,
            )
        }
    } else {
        if (plainTextOverflows) {
            // Throws IllegalStateException if no layout has been stored. Only the unclipped Text
            // below stores one, so overflow must be reported only after that pass has run.
            val fullLayout = checkNotNull(getBodyFullLayout(bodyFullLayout))
            val clippedMessageText = remember(bodyTextToRender, fullLayout) {
                clippedMessageBodyText(
                    bodyText = bodyTextToRender,
                    lineEnd = fullLayout.getLineEnd(
                        lineIndex = MESSAGE_PREVIEW_VISIBLE_LINE_COUNT,
                        visibleEnd = true,
                    ),
                )
            }
            Text(
                text = clippedMessageText,
                style = MaterialTheme.typography.bodyLarge,
                onTextLayout = remember(lastLineLayout) {
                    { result -> setLastLineLayout(lastLineLayout, result) }
                },
            )
        } else {
            Text(
                text = bodyTextToRender,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = if (collapsible) {
                    // One line beyond the preview, 19, so any text past 18 lines shows up in the
                    // stored layout.
                    MESSAGE_PREVIEW_LINE_COUNT + 1
                } else {
                    Int.MAX_VALUE
                },
                onTextLayout = remember(lastLineLayout, bodyFullLayout) {
                    { result ->
                        setLastLineLayout(lastLineLayout, result)
                        // Only this path stores the full layout. The clipped Text above updates
                        // only the last-line layout, so the stored measurement stays the unclipped
                        // one.
                        setBodyFullLayout(bodyFullLayout, result)
                    }
                },
            )
        }
    }
}
