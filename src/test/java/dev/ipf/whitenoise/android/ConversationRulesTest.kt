/*
 * Exercises the pure rules behind the conversation screen with plain values. The tests cover how a
 * batch delete routes and counts each selection, which list index the jump-to-newest control
 * targets, which leave action a group allows, and how the composer finds, filters and inserts
 * mentions. Callbacks are lambdas that log their calls, so the order and number of side effects
 * are checked as well.
 */
package dev.ipf.whitenoise.android

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.core.LeaveAction
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.ui.conversation.BatchDeleteResult
import dev.ipf.whitenoise.android.ui.conversation.BatchMessageSelection
import dev.ipf.whitenoise.android.ui.conversation.conversationJumpToNewestTargetListIndex
import dev.ipf.whitenoise.android.ui.conversation.executeBatchDelete
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the conversation screen: batch delete counting, jump target, leave action, mentions. */
class ConversationRulesTest {
    @Test
    fun batchDeleteCountsEachSelectionByItsPath() = runBlocking {
        // a and b are picked for everyone, c and d only for me; each record carries just its id.
        val picks = listOf("a" to true, "b" to true, "c" to false, "d" to false).map { (id, everyone) ->
            BatchMessageSelection(AppMessageRecordFfi(id, "g", "s", 9uL, "", emptyList(), 0uL, MarkdownDocumentFfi(emptyList())), everyone)
        }
        val calls = mutableListOf<String>()
        // Runs the batch with callbacks that log each call and succeed only for ids in ok.
        fun run(ok: Set<String>) = runBlocking {
            calls.clear()
            executeBatchDelete(picks, { calls += "del ${it.messageIdHex}"; it.messageIdHex in ok }, { calls += "hide $it"; it in ok })
        }
        // Picks for everyone go through the delete callback and the others through hide, in
        // selection order; the result counts successes against the total.
        assertEquals(BatchDeleteResult(4, 4), run(setOf("a", "b", "c", "d")))
        assertEquals(listOf("del a", "del b", "hide c", "hide d"), calls)
        // With only a and c succeeding the result is 2 of 4, so a failure on either path does not
        // stop the rest.
        assertEquals(BatchDeleteResult(2, 4), run(setOf("a", "c")))
        assertEquals(BatchDeleteResult(0, 4), run(emptySet()))
        // An empty selection gives 0 of 0.
        assertEquals(BatchDeleteResult(0, 0), executeBatchDelete(emptyList(), { true }, { true }))
    }

    @Test
    fun jumpToNewestGoesToFirstUnreadOnlyWhileOffScreen() {
        val ids = listOf("a", "b", "c", "d", "e")
        // In these cases the expected list index is an id's position in ids plus one: e, the
        // newest, is 5, and c, right after anchor b, is 3.
        fun target(unread: Int, anchor: String?, visible: Set<Int>) = conversationJumpToNewestTargetListIndex(unread, anchor, ids, visible, 1, 5)
        // Two unread after anchor b, with only the newest row visible: the target is c at 3, the
        // first unread.
        assertEquals(3, target(2, "b", setOf(5)))
        // Once the first unread rows are visible, the jump goes to the newest, 5.
        assertEquals(5, target(2, "b", setOf(3, 4, 5)))
        // No unread, an unknown anchor, and a single unread that is already the newest all lead to
        // 5.
        assertEquals(5, target(0, "b", emptySet()))
        assertEquals(5, target(2, "x", emptySet()))
        assertEquals(5, target(1, "d", emptySet()))
    }

    @Test
    fun leaveActionFromMembersAndAdmins() {
        // A sole member leaving deletes the group, and a sole admin among several must hand over
        // first; with another admin, or as a non-admin, leaving is standard.
        assertEquals(LeaveAction.SoleMemberDeletesGroup, LeaveAction.forGroup("me", listOf("me"), listOf("me")))
        assertEquals(LeaveAction.SoleAdminMustTransfer, LeaveAction.forGroup("me", listOf("me", "x"), listOf("me")))
        assertEquals(LeaveAction.Standard, LeaveAction.forGroup("me", listOf("me", "x"), listOf("me", "x")))
        assertEquals(LeaveAction.Standard, LeaveAction.forGroup("me", listOf("me", "x"), listOf("x")))
    }

    @Test
    fun mentionQueryMatchAndInsert() {
        // The query is the text between @ and the cursor, bo at cursor 6; a bare @ gives an empty
        // query.
        assertEquals("bo", MentionComposer.activeQuery("hi @bo", 6))
        assertEquals("", MentionComposer.activeQuery("@", 1))
        // There is no query when @ follows a letter, or when a space lies between @ and the
        // cursor.
        assertNull(MentionComposer.activeQuery("a@bo", 4))
        assertNull(MentionComposer.activeQuery("@bo x", 5))
        val bob = MentionComposer.Candidate("k", "Bob", "npub1b")
        // Matching ignores case: BO finds Bob and not Carol.
        assertEquals(listOf(bob), MentionComposer.matching(listOf(bob, MentionComposer.Candidate("j", "Carol", "n")), "BO"))
        // @bo before cursor 6 becomes nostr: plus Bob's npub and a space, and the new cursor 16
        // sits right after that space: 3 for "hi ", 12 for the link, 1 for the space.
        assertEquals("hi nostr:npub1b !" to 16, MentionComposer.insert("hi @bo!", 6, bob))
    }
}
