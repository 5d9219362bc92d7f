/*
 * Checks the chat list as Alice: a DM that arrives live with its unread count, opening a profile
 * from a pasted npub and starting a DM from it, and the screenshot switch behind FLAG_SECURE. A
 * last test sets the screen aside and feeds rows straight into a ChatsController built on the same
 * app state, to check ordering, archiving and removal.
 */
package dev.ipf.whitenoise.android

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.GroupFfi
import dev.ipf.whitenoise.android.state.ChatsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chat list, the profile sheet with DM start, and FLAG_SECURE in Chats. */
class ChatsTest : AppTest() {
    /**
     * onNode fails unless exactly one node has a set-text action, so the list screen must show a
     * single text field.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    @Test
    fun bobsDmAppearsLiveWithTextAndUnreadCount() {
        waitFor("No chats yet")
        dmFromBob("one", "two")
        // The row shows the last message, two, and the count 2 for the two unread messages.
        waitFor("two")
        waitFor("2")
    }

    @Test
    fun npubSearchOpensProfileAndMessageStartsTheDm() {
        waitFor("No chats yet")
        // A malformed npub must not offer Open profile.
        field.performTextInput("npub1notakey")
        assertFalse(shows("Open profile"))
        // Replaces the search with Bob's npub, opens his profile and starts the DM; the second
        // call checks that it reopens the chat that already holds hi bob.
        fun message() {
            field.performTextReplacement(bob.npub)
            click("Open profile")
            waitFor("Bob")
            click("Message")
        }
        message()
        field.performTextInput("hi bob")
        clickIcon("Send")
        // Bob's chat list is polled until the message reaches his side.
        until { core { chatList(bob.label) }.any { it.lastMessage?.plaintext == "hi bob" } }
        clickIcon("Back")
        message()
        waitFor("hi bob")
    }

    @Test
    fun screenshotsSwitchClearsSecureFlagAcrossRecreation() {
        // FLAG_SECURE is read as one bit of the window's flags.
        fun secure() = rule.activity.window.attributes.flags and FLAG_SECURE != 0
        waitFor("No chats yet")
        // Screenshots are blocked in Chats by default.
        assertTrue(secure())
        click("Settings")
        click("Privacy")
        click("Allow screenshots in chats")
        clickIcon("Back")
        clickIcon("Back")
        waitFor("No chats yet")
        assertFalse(secure())
        // Recreating the activity checks that the choice is kept, not only applied to the current
        // window.
        rule.activityRule.scenario.recreate()
        waitFor("No chats yet")
        assertFalse(secure())
    }

    @Test
    fun listSortsNewestFirstWithArchivedApart() {
        // Builds a minimal row whose group id and row id are equal, with the given number as its
        // time.
        fun row(id: String, at: Int, archived: Boolean = false) = ChatListRowFfi(
            GroupFfi(id, null, false, emptyList(), emptyList(), archived, false, null), id, null, null, at.toULong(), 0u,
        )
        val chats = ChatsController(appState)
        // Rows fold in order: a comes twice, and its later time 5 replaces 1 so it ends first,
        // ahead of c at 2. Archived b goes to its own list, and d at 4 is then removed.
        listOf(row("a", 1), row("b", 3, true), row("c", 2), row("d", 4), row("a", 5)).forEach(chats::foldChatRow)
        chats.removeChatRow("d")
        assertEquals(listOf("a", "c"), chats.items.map { it.id })
        assertEquals(listOf("b"), chats.archivedItems.map { it.id })
    }
}
