// Stand-in for the core library dev.ipf.marmotkit (not served): its tokenizer of message text into
// the markdown document the app renders.
package dev.ipf.marmotkit

import dev.ipf.marmotkit.MarkdownInlineFfi.Bold
import dev.ipf.marmotkit.MarkdownInlineFfi.Code
import dev.ipf.marmotkit.MarkdownInlineFfi.Italic
import dev.ipf.marmotkit.MarkdownInlineFfi.Link
import dev.ipf.marmotkit.MarkdownInlineFfi.Mention
import dev.ipf.marmotkit.MarkdownInlineFfi.Text

private const val FENCE = "```"

/** Bold, italic (`*` or `_`), inline code, `[text](url)`, bare http(s) url, `nostr:npub1…`. */
private val INLINE = Regex(
    """\*\*(?=\S)(.+?)(?<=\S)\*\*|\*(?=\S)(.+?)(?<=\S)\*|(?<!\w)_(?=\S)(.+?)(?<=\S)_(?!\w)|`([^`]+)`|""" +
        """\[([^\]]+)]\(([^)\s]+)\)|(https?://\S+?)(?=[.,!?;:)]*(?:\s|$))|nostr:(npub1[0-9a-z]+)""",
)

/** Paragraphs split on blank lines (a single newline is a line break) and ``` fenced code blocks. */
internal fun markdown(text: String): MarkdownDocumentFfi {
    val blocks = mutableListOf<MarkdownBlockFfi>()
    val paragraph = mutableListOf<String>()
    fun endParagraph() {
        if (paragraph.isEmpty()) return
        blocks += MarkdownBlockFfi.Paragraph(
            paragraph.flatMapIndexed { i, line -> (if (i > 0) listOf(MarkdownInlineFfi.LineBreak) else emptyList()) + inlines(line) },
        )
        paragraph.clear()
    }
    val lines = text.lines().iterator()
    for (line in lines) {
        when {
            line.trimStart().startsWith(FENCE) -> {
                endParagraph()
                val code = mutableListOf<String>()
                while (lines.hasNext()) code += lines.next().takeUnless { it.trimStart().startsWith(FENCE) } ?: break
                blocks += MarkdownBlockFfi.CodeBlock(code.joinToString("\n"))
            }
            line.isBlank() -> endParagraph()
            else -> paragraph += line
        }
    }
    endParagraph()
    return MarkdownDocumentFfi(blocks)
}

private fun inlines(text: String): List<MarkdownInlineFfi> {
    val out = mutableListOf<MarkdownInlineFfi>()
    val plain = StringBuilder()
    fun endText() {
        if (plain.isNotEmpty()) out += Text(plain.toString())
        plain.clear()
    }
    fun emit(inline: MarkdownInlineFfi) {
        endText()
        out += inline
    }
    var at = 0
    for (match in INLINE.findAll(text)) {
        plain.append(text, at, match.range.first)
        at = match.range.last + 1
        val (bold, starred, underscored, code, linkText, linkUrl, url, npub) = match.destructured
        when {
            bold.isNotEmpty() -> emit(Bold(inlines(bold)))
            starred.isNotEmpty() || underscored.isNotEmpty() -> emit(Italic(inlines(starred + underscored)))
            code.isNotEmpty() -> emit(Code(code))
            linkText.isNotEmpty() -> emit(Link(linkUrl, linkText))
            url.isNotEmpty() -> emit(Link(url, url))
            else -> pubkeyHexFromNpub(npub)?.let { emit(Mention(it, npub)) } ?: plain.append(match.value)
        }
    }
    plain.append(text, at, text.length)
    endText()
    return out
}
