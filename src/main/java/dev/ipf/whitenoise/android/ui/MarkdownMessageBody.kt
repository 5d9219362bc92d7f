package dev.ipf.whitenoise.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MarkdownBlockFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MarkdownInlineFfi

internal val MessageLinkStyles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))

private val CodeStyle = SpanStyle(fontFamily = FontFamily.Monospace)

/** [resolve] maps a mention's npub to its hex. */
fun documentMentionsAccount(
    document: MarkdownDocumentFfi,
    accountIdHex: String?,
    resolve: (String) -> String?,
): Boolean {
    if (accountIdHex == null) return false
    fun List<MarkdownInlineFfi>.mentions(): Boolean = any { inline ->
        when (inline) {
            is MarkdownInlineFfi.Mention -> resolve(inline.npub) == accountIdHex
            is MarkdownInlineFfi.Bold -> inline.children.mentions()
            is MarkdownInlineFfi.Italic -> inline.children.mentions()
            else -> false
        }
    }
    return document.blocks.any { it is MarkdownBlockFfi.Paragraph && it.inlines.mentions() }
}

/** The core's markdown document, mentions as "@Name"; the last block's layout goes to [onAutoLinkLayout]. */
@Composable
fun MarkdownMessageBody(
    document: MarkdownDocumentFfi,
    resolvePubkeyDisplayName: (String) -> String,
    pubkeyIsGroupMember: ((String) -> Boolean)?,
    onMentionClick: (String) -> Unit,
    onAutoLinkLayout: (TextLayoutResult) -> Unit,
) {
    val memberMention = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold))
    val otherMention = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.outline, fontStyle = FontStyle.Italic))
    fun AnnotatedString.Builder.appendInlines(inlines: List<MarkdownInlineFfi>) {
        inlines.forEach { inline ->
            when (inline) {
                is MarkdownInlineFfi.Text -> append(inline.text)
                is MarkdownInlineFfi.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInlines(inline.children) }
                is MarkdownInlineFfi.Italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInlines(inline.children) }
                is MarkdownInlineFfi.Code -> withStyle(CodeStyle) { append(inline.text) }
                is MarkdownInlineFfi.Link -> withLink(LinkAnnotation.Url(inline.url, MessageLinkStyles)) { append(inline.text) }
                is MarkdownInlineFfi.Mention -> {
                    val styles = if (pubkeyIsGroupMember?.invoke(inline.pubkeyHex) == false) otherMention else memberMention
                    withLink(LinkAnnotation.Clickable(inline.pubkeyHex, styles) { onMentionClick(inline.pubkeyHex) }) {
                        append("@" + resolvePubkeyDisplayName(inline.pubkeyHex))
                    }
                }
                MarkdownInlineFfi.LineBreak -> append('\n')
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        document.blocks.forEachIndexed { index, block ->
            val onLayout: (TextLayoutResult) -> Unit = if (index == document.blocks.lastIndex) onAutoLinkLayout else { _ -> }
            when (block) {
                is MarkdownBlockFfi.Paragraph -> Text(
                    text = buildAnnotatedString { appendInlines(block.inlines) },
                    style = MaterialTheme.typography.bodyLarge,
                    onTextLayout = onLayout,
                )
                is MarkdownBlockFfi.CodeBlock -> Text(
                    text = block.text,
                    style = MaterialTheme.typography.bodyMedium.merge(CodeStyle),
                    onTextLayout = onLayout,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
                        .padding(8.dp),
                )
            }
        }
    }
}
