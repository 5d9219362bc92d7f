/*
 * Checks, without any UI, the pure functions the message bubble relies on. They decide which body
 * text a record or projected message shows, what text is forwarded, who may delete for everyone
 * and when a moderator must confirm, how a long body is clipped, and whether a markdown document
 * mentions an account. Records are built by hand through the record helper, and several cases are
 * mapped into one list so a single assertion covers them.
 */
package dev.ipf.whitenoise.android

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.KIND_CHAT
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.marmotkit.ProjectedMessageFfi
import dev.ipf.marmotkit.ReactionSummaryFfi
import dev.ipf.marmotkit.markdown
import dev.ipf.marmotkit.npubFromPubkeyHex
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone
import dev.ipf.whitenoise.android.ui.conversation.messages.clippedMessageBodyText
import dev.ipf.whitenoise.android.ui.conversation.messages.requiresModeratorDeleteConfirmation
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the bubble's texts and actions rest on. */
class BubbleRulesTest {
    /**
     * Placeholder texts handed to the projectors; the assertions expect them back verbatim for a
     * deleted message and for an attachment-only one.
     */
    private val copy = MessageTextCopy("deleted", "attachment")

    /**
     * Builds a chat record with fixed ids and a single tag made of the given strings; its markdown
     * field is parsed from the same text, so body and document agree.
     */
    private fun record(text: String, vararg tag: String) =
        AppMessageRecordFfi("m", "g", "s", KIND_CHAT, text, listOf(MessageTagFfi(tag.toList())), 0u, markdown(text))

    @Test
    fun projectorsShowAndForward() {
        assertEquals("hi", MessageProjector.displayBody(record("hi"), copy))
        // An empty body with an imeta tag shows the attachment text, while an empty body with an e
        // tag shows nothing.
        assertEquals("attachment", MessageProjector.displayBody(record("", "imeta", "url x"), copy))
        assertEquals("", MessageProjector.displayBody(record("", "e", "x"), copy))
        // The given text wins over the record's own body; a blank body with no such text yields
        // null, so nothing is forwarded.
        assertEquals("new", MessageProjector.forwardableText(record("old"), "new"))
        assertEquals("old", MessageProjector.forwardableText(record("old"), null))
        assertNull(MessageProjector.forwardableText(record(" "), null))
        // Only the deleted flag varies; the timeline projector shows the deleted copy when it is
        // set and the plaintext otherwise.
        fun projected(deleted: Boolean) = ProjectedMessageFfi("m", "text", deleted, null, ReactionSummaryFfi(emptyList()), emptyList(), null)
        assertEquals("deleted", TimelineProjector.displayBody(projected(true), copy))
        assertEquals("text", TimelineProjector.displayBody(projected(false), copy))
    }

    @Test
    fun deleteForEveryoneNeedsWriteALiveSentMessageAndOwnershipOrAdmin() {
        // The defaults describe an allowed case: write access, own message, id m, not deleted;
        // each call below changes one input.
        fun can(write: Boolean = true, mine: Boolean = true, admin: Boolean = false, id: String = "m", deleted: Boolean = false) =
            canDeleteMessageForEveryone(write, mine, admin, id, deleted)
        // Owning the message or being admin is enough; with neither, the answer is no.
        assertEquals(listOf(true, true, false), listOf(can(), can(mine = false, admin = true), can(mine = false)))
        // Losing write access, an already deleted message, the id local-1 and an empty id each
        // block the action.
        assertEquals(listOf(false, false, false, false), listOf(can(write = false), can(deleted = true), can(id = "local-1"), can(id = "")))
        // Confirmation is asked only when an admin deletes someone else's message, not for one's
        // own and not when neither applies.
        assertEquals(
            listOf(true, false, false),
            listOf(false to true, true to true, false to false).map { (mine, admin) -> requiresModeratorDeleteConfirmation(mine, admin) },
        )
    }

    @Test
    fun clippedBodyEndsAtTheLineEndTrimmed() {
        // With 6 the cut lands after "hello " and the trailing space is trimmed; -1 gives an empty
        // string and 99, past the length, keeps the whole text.
        assertEquals(listOf("hello", "", "hello world"), listOf(6, -1, 99).map { clippedMessageBodyText("hello world", it) })
    }

    @Test
    fun mentionsOfTheAccountAreFoundInsideStyles() {
        // A 64-character hex key, so npubFromPubkeyHex can turn it into an npub.
        val hex = "ab".repeat(32)
        // The mention sits inside bold markup, so the search has to look into styled spans.
        val document = markdown("hi **nostr:${npubFromPubkeyHex(hex)}**")
        // Resolves only this one npub back to its hex key; any other npub resolves to null.
        val resolve = { npub: String -> if (npub == npubFromPubkeyHex(hex)) hex else null }
        // The same document matches the mentioned key, but not a different key and not a null
        // account.
        assertEquals(
            listOf(true, false, false),
            listOf(hex, "cd".repeat(32), null).map { documentMentionsAccount(document, it, resolve) },
        )
        // Inside inline code the npub does not count as a mention.
        assertEquals(false, documentMentionsAccount(markdown("`nostr:${npubFromPubkeyHex(hex)}`"), hex, resolve))
    }
}
