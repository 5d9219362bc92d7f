package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import kotlin.math.ceil

// Column content of a message bubble: the body with its collapse handling, the footer
// placement, and the retry and discard controls for a failed send.
@Composable
private fun ColumnScope.MessageBubbleColumnContent(
    bodyTextToRender: String?,
    record: AppMessageRecordFfi,
    deleted: Boolean,
    invalidated: Boolean,
    density: Density,
    bubbleColumnMaxWidth: Float,
    collapsible: Boolean,
    inlineFooter: @Composable () -> Unit,
    footerOnVisualMedia: Boolean,
    footerOnPendingVisual: Boolean,
    mine: Boolean,
    item: TimelineMessage,
    bodyFullLayout: MutableState<TextLayoutResult?>,
    lastLineLayout: MutableState<TextLayoutResult?>,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullView: MutableState<Boolean>,
    timestampColor: Color,
) {
    if (bodyTextToRender != null) {
        val markdownDocument = record.contentTokens
        // Markdown is rendered only for the unedited, live body that actually has tokens.
        val renderMarkdownBody = !deleted && !invalidated &&
            markdownDocument.blocks.isNotEmpty() &&
            bodyTextToRender == record.plaintext

        // Bodies taller than 18 lines collapse behind a read-more footer.
        val lineHeightPx = with(density) { MaterialTheme.typography.bodyLarge.lineHeight.toPx() }
        // With a 24 sp line height at density 2 and font scale 1 this is 48 px per line, so 864
        // px.
        val maxBodyHeightPx = 18f * lineHeightPx
        val maxBodyHeightDp = with(density) { maxBodyHeightPx.toDp() }

        // Keyed on message, body and width so a new message, edited text or resized column starts
        // as not overflowing instead of reusing an earlier result.
        val markdownOverflows = remember(record.messageIdHex, bodyTextToRender, bubbleColumnMaxWidth) {
            mutableStateOf(false)
        }
        // Markdown and plain text use separate overflow signals, and renderMarkdownBody decides
        // which one applies.
        val collapseMarkdown = renderMarkdownBody && collapsible && markdownOverflows.value
        val plainTextOverflows = if (!renderMarkdownBody && collapsible) {
            // Collapses only when the measured text both clips and exceeds 18 lines. Before the
            // first layout the value is null and the body stays expanded.
            bodyFullLayout.value?.let { it.hasVisualOverflow && it.lineCount > 18 } == true
        } else {
            false
        }
        val collapsedBody = collapseMarkdown || plainTextOverflows

        // Wrapped in a lambda so either footer layout can host the same body.
        val messageBody: @Composable () -> Unit = {
            messageBodyContent(
                renderMarkdownBody,
                collapsible,
                maxBodyHeightPx,
                markdownOverflows,
                collapseMarkdown,
                maxBodyHeightDp,
                plainTextOverflows,
                bodyTextToRender,
                lastLineLayout,
                bodyFullLayout,
                record,
                controller,
                appState,
                markdownDocument,
            )
        }
        val readMoreFooter: @Composable () -> Unit = {
            readMoreFooterContent(readMoreStyle, readMoreLabel, expandedFullView)
        }
        val bodyModifier = Modifier.align(Alignment.Start)

        if (collapsedBody) {
            BubbleCollapsedFooterLayout(readMoreFooter, inlineFooter, bodyModifier) {
                messageBody()
            }
        } else {
            // Right edge of the last body line, so the footer can sit beside it when it fits.
            val lastLineRight = lastLineLayout.value?.let { layout ->
                if (layout.lineCount > 0) ceil(layout.getLineRight(layout.lineCount - 1)).toInt() else null
            }
            // Null when nothing is measured yet or the body has no lines. The value is rounded up
            // so a fractional right edge never places the footer over the last glyph.
            BubbleFooterLayout(inlineFooter, bodyModifier, lastLineRight) {
                messageBody()
            }
        }
    } else if (!footerOnVisualMedia && !footerOnPendingVisual) {
        // Without body text or visual media to carry it, the footer stands alone on the sender's
        // side.
        Box(modifier = Modifier.align(if (mine) Alignment.End else Alignment.Start)) {
            inlineFooter()
        }
    }

    // Shown for the user's own failed sends whether or not the bubble has body text.
    if (mine && item.status == MessageStatus.Failed) {
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 24 dp buttons with 16 dp icons keep these controls close to footer size.
            IconButton(
                onClick = { retrySend(appState, controller, item) },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.retry),
                    modifier = Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
            IconButton(
                onClick = { controller.discardFailedSend(item) },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.discard_failed_message),
                    modifier = Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
        }
    }
}
