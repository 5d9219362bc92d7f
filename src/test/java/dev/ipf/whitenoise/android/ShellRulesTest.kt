/*
 * Unit tests of pure navigation rules. The first covers a chat-list return-head state that
 * publishes a remembered head only once the chat list is visible again, and only until it is
 * handled. The second covers the helpers that pick the next nav account and decide whether a
 * change of account resets navigation.
 */
package dev.ipf.whitenoise.android

import dev.ipf.whitenoise.android.state.nextNavAccountRef
import dev.ipf.whitenoise.android.state.shouldResetNavOnAccountChange
import dev.ipf.whitenoise.android.ui.navigation.ChatListReturnHeadSnapState.Unarmed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The navigation rules MainShell relies on. */
class ShellRulesTest {
    @Test
    fun returnHeadIsPublishedOnceOnReturnToTheList() {
        // A null head arms nothing, and opening a group from the profile sheet without a presented
        // profile also stays Unarmed.
        assertEquals(Unarmed, Unarmed.openGroupFromChatList(null))
        assertEquals(Unarmed, Unarmed.openGroupFromProfileSheet().onChatListBecameVisible())
        val inChat = Unarmed.openGroupFromChatList("h")
        // While the chat is open nothing is published, and dismissing a profile that was never
        // presented changes nothing.
        assertNull(inChat.publishedConversationReturnHead())
        assertEquals(inChat, inChat.dismissChatListProfile())
        val published = inChat.onChatListBecameVisible()
        assertEquals("h", published.publishedConversationReturnHead())
        // Handling the published head disarms the state, so the head is published once.
        assertEquals(Unarmed, published.onConversationReturnHeadHandled())
        val inProfile = Unarmed.presentProfileFromChatList("p")
        // With a profile presented, the list showing again publishes nothing; "p" is published on
        // dismissing the profile, or on the list's return after a group was opened from the sheet.
        assertEquals(inProfile, inProfile.onChatListBecameVisible())
        assertEquals("p", inProfile.dismissChatListProfile().publishedConversationReturnHead())
        assertEquals("p", inProfile.openGroupFromProfileSheet().onChatListBecameVisible().publishedConversationReturnHead())
    }

    @Test
    fun navResetsOnlyWhenOneKnownAccountGivesWayToAnother() {
        // A null incoming account keeps the current ref "a".
        assertEquals("a", nextNavAccountRef("a", null))
        assertEquals("b", nextNavAccountRef("a", "b"))
        assertTrue(shouldResetNavOnAccountChange("a", "b"))
        assertFalse(shouldResetNavOnAccountChange("a", "a"))
        // Only two known, different refs reset; a null on either side never does.
        assertFalse(shouldResetNavOnAccountChange(null, "b"))
        assertFalse(shouldResetNavOnAccountChange("a", null))
    }
}
