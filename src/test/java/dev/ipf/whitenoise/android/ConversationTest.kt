/*
 * Runs the conversation screen end to end as Alice: reading and sending, loading older messages,
 * accepting and declining invites, leaving and archiving, selecting and deleting several messages,
 * sharing location through the permission flow, and the disappearing-messages tooltip shown once.
 * Bob's side is set up through core, actions go through the screen, and results are read back from
 * Bob's timeline with texts. Several checks depend on state built earlier in the same test, so the
 * steps must run in the order written.
 */
package dev.ipf.whitenoise.android

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The conversation screen's jobs, each from the chat list as Alice. */
class ConversationTest : AppTest() {
    /**
     * Reads up to 500 messages of a group as the given account and keeps only their plaintext, in
     * the order the core returns them.
     */
    private fun texts(account: String, group: String) = core {
        timelineMessages(account, TimelineMessageQueryFfi(group, null, null, null, null, null, 500u, null)).messages
    }.map { it.projected.plaintext }

    /**
     * Types into the composer and taps Send; performTextInput inserts at the cursor instead of
     * replacing the field.
     */
    private fun type(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        clickIcon("Send")
    }

    /**
     * Creates a group by Bob, or by Alice when byBob is false, with the other as member and an
     * optional disappearing timer; Alice accepts only Bob's groups, and only when accept is true.
     */
    private fun group(name: String, byBob: Boolean = true, accept: Boolean = true, timer: ULong? = null) = core {
        val (by, other) = if (byBob) bob to alice else alice to bob
        val id = createGroup(by.label, name, listOf(other.accountIdHex), emptyList(), timer).groupIdHex
        if (byBob && accept) acceptInvite(alice.label, id)
    }

    private fun menu(item: String) {
        clickIcon("More options")
        click(item)
    }

    @Test
    fun readAndSend() {
        val dm = dmFromBob("hi Alice", "how are you")
        click("Bob")
        waitFor("hi Alice")
        waitFor("how are you")
        // Sending a blank text adds nothing: Bob's timeline below holds only the three real texts.
        type("   ")
        type("fine")
        // Waits for the Sent marker, searching the unmerged tree, where the icon's own description
        // is kept.
        until { rule.onAllNodesWithContentDescription("Sent", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        waitFor("fine")
        assertEquals(listOf("hi Alice", "how are you", "fine"), texts(bob.label, dm))
    }

    @Test
    fun loadOlder() {
        // Sixty messages are more than the first screen shows, so m0 is absent until older ones
        // load.
        dmFromBob(*Array(60) { "m$it" })
        click("Bob")
        waitFor("m59")
        assertFalse(shows("m0"))
        // Each pass scrolls to the top again, because a loaded page adds rows above, until m0 is
        // composed.
        rule.waitUntil(10_000) {
            rule.onNode(hasScrollAction()).performScrollToIndex(0)
            shows("m0")
        }
        // Reopened where left, all read: the control offers the newest, and one tap shows it.
        clickIcon("Back")
        click("Bob")
        waitFor("m0")
        // No new-count label is shown since everything was read, yet Newest is offered and jumps
        // to m59.
        assertFalse(shows(" new", substring = true))
        waitFor("Newest")
        rule.onAllNodesWithText("Newest", useUnmergedTree = true).onFirst().performClick()
        waitFor("m59")
    }

    @Test
    fun invites() {
        // Bob writes in a DM Alice has not accepted, so she sees it as an invite with an Accept
        // button.
        core { sendText(bob.label, directMessage(bob.label, alice.accountIdHex).groupIdHex, "hey") }
        group("Club", accept = false)
        click("Bob")
        click("Accept")
        // Finding Attach shows that the composer became usable after accepting.
        clickIcon("Attach")
        clickIcon("Back")
        click("Club")
        // Declining removes Club from the list, while the accepted DM with Bob stays.
        click("Decline")
        waitFor("Bob")
        waitGone("Club")
    }

    @Test
    fun leaveAndArchive() {
        // Alice creates Ours and is its sole admin; Bob creates Theirs and Alice accepts it.
        group("Ours", byBob = false)
        group("Theirs")
        click("Theirs")
        // As a plain member, leaving asks for confirmation and then removes the chat.
        menu("Leave")
        click("Leave")
        waitGone("Theirs")
        click("Ours")
        menu("Leave")
        // As the only admin of a two-member group Alice must hand over admin first, as
        // LeaveAction.SoleAdminMustTransfer describes.
        waitFor("Make someone else admin first")
        click("OK")
        menu("Archive")
        clickIcon("Back")
        // An archived chat leaves the list and an Archived entry appears; unarchiving brings the
        // chat back and the entry goes away.
        waitFor("Archived")
        click("Ours")
        menu("Unarchive")
        clickIcon("Back")
        waitFor("Ours")
        waitGone("Archived")
    }

    @Test
    fun selectAndDelete() {
        val dm = dmFromBob("hi")
        core { listOf("one", "two", "three", "four").forEach { sendText(alice.label, dm, it) } }
        click("Bob")
        // Long-presses the last row holding first, switches to selection, adds second, deletes
        // both and waits for the given toast.
        fun delete(first: String, second: String, toast: String) {
            waitFor(first)
            rule.onAllNodes(hasAnyDescendant(hasText(first)) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
                .onLast().performTouchInput { longClick() }
            click("Select")
            click(second)
            waitFor("2 selected")
            click("Delete")
            until { ShadowToast.getTextOfLatestToast() == toast }
        }
        delete("one", "two", "Messages deleted")
        // Both were Alice's own messages, so they were deleted for everyone and Bob now has empty
        // texts in their places.
        assertEquals(listOf("hi", "", "", "three", "four"), texts(bob.label, dm))
        // With the core offline, the same flow fails and says so in a toast.
        marmot.online = false
        delete("three", "four", "The messages could not be deleted")
    }

    @Test
    fun shareLocationAsksForThePermission() {
        val dm = dmFromBob("where are you")
        // The shadow location manager returns this fix as the last known GPS location.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405 }
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        // Answers the newest permission request as Android does once the user has chosen.
        fun answer(result: Int) {
            // The pending request and the names asked for come from the activity's shadow; a grant
            // is also applied to the app so later permission checks see it.
            val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
            val names = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
            if (result == PERMISSION_GRANTED) shadowOf(rule.activity.application).grantPermissions(*names)
            // The result carries the names and one result code per name under the extras the
            // platform's permission request reads.
            val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
            rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request, RESULT_OK, answer) }
        }
        answer(PERMISSION_DENIED) // the notifications asked for at the start
        click("Bob")
        fun share() {
            clickIcon("Attach")
            click("Share location")
        }
        share()
        // The first share asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.first())
        answer(PERMISSION_DENIED)
        // When denied, no message is sent and a toast says the location is not available.
        until { ShadowToast.getTextOfLatestToast() == "Your location is not available" }
        share()
        answer(PERMISSION_GRANTED)
        // When granted, a geo: text with the set coordinates reaches Bob.
        until { texts(bob.label, dm).any { it.startsWith("geo:52.52") && "13.405" in it } }
        // Keeps the last request object to compare after a third share.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        share()
        // Three texts: Bob's first message plus two shared locations.
        until { texts(bob.label, dm).size == 3 }
        // With the permission held, sharing again sends at once without a new request, so the last
        // request is still the same object.
        assertSame(asked, shadowOf(rule.activity).lastRequestedPermission)
    }

    @Test
    fun timerTooltipShowsOnce() {
        // A timer of 3600 is shown as 1 h in the tooltip.
        group("Timed", timer = 3600uL)
        click("Timed")
        waitFor("Messages disappear after 1 h")
        clickIcon("Back")
        // On the second visit the tooltip stays hidden, even after sending and letting the screen
        // settle.
        click("Timed")
        waitFor("Message")
        type("hi")
        waitFor("hi")
        rule.waitForIdle()
        assertFalse(shows("Messages disappear after 1 h"))
    }
}
