/*
 * Drives the conversation screen through Compose semantics to check each bubble action. It covers
 * replying and jumping back to the quoted message, reactions and their customising, editing with
 * history, copy, forward and info, the delete variants, read-more collapsing and mention marking.
 * Each test seeds messages through core, opens the chat from the list, long-presses a bubble with
 * press and picks an entry from the menu that appears. Waits match visible text, so labels such as
 * Reply or Delete for everyone must equal the screen strings exactly.
 */
package dev.ipf.whitenoise.android

import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import dev.ipf.whitenoise.android.state.timelineRecords
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The message bubble's jobs, through the conversation screen. */
class BubbleTest : AppTest() {
    /**
     * Creates Bob's accepted DM with the given texts and opens it from the chat list, returning
     * the group id.
     */
    private fun open(vararg texts: String) = dmFromBob(*texts).also { click("Bob") }

    /**
     * Matches a bubble row: a node that contains the text and carries a long-click action, which
     * leaves out the bare text node inside it.
     */
    private fun row(text: String) = hasAnyDescendant(hasText(text)) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    /**
     * Long-presses the first matching row four pixels in from one edge: the left edge for Alice's
     * own messages, the right edge for Bob's.
     */
    private fun press(text: String, mine: Boolean = false) {
        // The row may not be composed yet when the messages were just seeded through core.
        rule.waitUntil(5_000) { rule.onAllNodes(row(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(row(text)).onFirst().performTouchInput {
            longClick(if (mine) centerLeft + Offset(4f, 0f) else centerRight - Offset(4f, 0f))
        }
    }

    /**
     * True when the parent of the message text carries a modifier whose description contains
     * width=2.0.dp, which the test takes as the highlight on a jumped-to message.
     */
    private fun highlighted(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().onParent()
        .fetchSemanticsNode().layoutInfo.getModifierInfo().any { "width=2.0.dp" in "${it.modifier}" }

    @Test
    fun replyShowsThePreviewThatLeadsToTheOriginal() {
        // Fifteen fillers follow the original, so the tap on the reply preview later has to scroll
        // back to reach it.
        open("original", *Array(15) { "filler $it" })
        // Scrolls the list until the original is composed so it can be pressed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("original"))
        press("original")
        click("Reply")
        rule.onNode(hasSetTextAction()).performTextReplacement("answer")
        clickIcon("Send")
        // The sent reply is the row that holds both the answer and the quoted original text.
        rule.waitUntil(5_000) { rule.onAllNodes(row("answer") and hasAnyDescendant(hasText("original"))).fetchSemanticsNodes().isNotEmpty() }
        // By now filler 0 is scrolled away, so its return below proves the jump.
        assertEquals(false, shows("filler 0"))
        // Tapping the preview, the clickable node with the original text, should scroll back and
        // highlight the original.
        rule.onNode(hasText("original") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { shows("filler 0") && highlighted("original") }
    }

    @Test
    fun reactionChipDetailsAndQuickReactions() {
        open("hi")
        press("hi")
        // The quick reaction adds a chip reading 👍 1; tapping the chip opens a Reactions sheet
        // that lists You with a Remove action.
        click("👍")
        click("👍 1")
        waitFor("Reactions")
        waitFor("You")
        click("Remove")
        waitGone("Reactions")
        waitGone("👍 1")
        // Opens the reaction customiser from the bubble menu. Save first swaps in 👎, and any other
        // action is followed by Cancel. Reacting with 😂 then closes the menu, and a new press
        // shows the quick reactions to check.
        fun customize(action: String) {
            press("hi")
            clickIcon("More reactions")
            click("Customize")
            if (action == "Save") click("👎")
            click(action)
            if (action != "Save") click("Cancel")
            click("😂")
            press("hi")
        }
        customize("Save")
        // After saving, 👎 is among the quick reactions.
        waitFor("👎")
        customize("Reset")
        // Reset brings back ❤️ and drops 👎.
        waitFor("❤️")
        assertEquals(false, shows("👎"))
    }

    @Test
    fun editShowsTheNewTextAndTheHistory() {
        val dm = open("hi")
        // Alice's own message is sent through core so it can be edited from the screen.
        core { sendText(alice.label, dm, "draft") }
        press("draft", mine = true)
        click("Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("final")
        clickIcon("Send")
        waitFor("final")
        press("final", mine = true)
        // Reply is opened only to see its preview, which must quote final and no longer draft.
        click("Reply")
        waitFor("Replying to", substring = true)
        assertEquals(false, shows("draft"))
        // The edited marker on the bubble opens the edit history, which still holds draft.
        click("edited")
        waitFor("Edit history")
        waitFor("draft")
    }

    @Test
    fun copyForwardAndInfo() {
        // Bob creates Team with Alice and she accepts it, so it is listed as a forward target.
        val team = core { createGroup(bob.label, "Team", listOf(alice.accountIdHex), emptyList(), null).groupIdHex }
        core { acceptInvite(alice.label, team) }
        open("copy me")
        press("copy me")
        click("Copy")
        // Copy puts the plain text on the system clipboard and confirms it with a toast.
        assertEquals("copy me", rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        press("copy me")
        click("Forward")
        click("Team")
        click("Send")
        // The forward is checked from Bob's side of Team, polling with the looper running until
        // the copied text arrives.
        until { core { timelineRecords(marmot, bob.label, team, null) }.any { it.message.plaintext == "copy me" } }
        press("copy me")
        click("Info")
        waitFor("Sender")
        waitFor(bob.npub)
    }

    @Test
    fun deleteForMeForEveryoneAndModeratorConfirmation() {
        // Alice creates the group, and the confirmation later asked for Bob's message shows she
        // may delete it for everyone.
        val team = core { createGroup(alice.label, "Team", listOf(bob.accountIdHex), emptyList(), null).groupIdHex }
        core {
            acceptInvite(bob.label, team)
            listOf("gone", "spam").forEach { sendText(bob.label, team, it) }
            sendText(alice.label, team, "mine")
        }
        click("Team")
        press("gone")
        // Delete for me removes the bubble from Alice's screen only.
        click("Delete for me")
        waitGone("gone")
        press("mine", mine = true)
        // Her own message is deleted for everyone without a dialog and leaves a Message deleted
        // placeholder.
        click("Delete for everyone")
        waitFor("Message deleted")
        press("spam")
        // For Bob's message the same action asks first, and the message stays until the dialog's
        // button is clicked.
        click("Delete for everyone")
        waitFor("Delete Bob's message?")
        assertEquals(true, shows("spam"))
        click("Delete for everyone")
        waitGone("spam")
        // As Bob, the two messages deleted for everyone show as placeholders; gone was only hidden
        // for Alice and is not among them.
        rule.runOnUiThread { appState.setActiveAccount(bob.label) }
        click("Team")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Message deleted").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun longMessageCollapsesBehindReadMore() {
        // Twenty-five lines make the bubble collapse and offer Read more.
        open((1..25).joinToString("\n") { "line $it" })
        waitFor("Read more")
        // Scrolls first because the link sits below a tall bubble that may reach past the screen.
        rule.onNodeWithText("Read more").performScrollTo().performClick()
        waitFor("Copy")
    }

    @Test
    fun mentionOfTheActiveAccountIsMarkedAndNamed() {
        // The raw nostr: npub is shown as @Alice, and because Alice is the active account the
        // bubble carries a Mentioned you marker.
        open("hey nostr:${alice.npub}")
        waitFor("hey @Alice")
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Mentioned you").fetchSemanticsNodes().isNotEmpty() }
    }
}
