/*
 * Checks the notifications posted for Alice through Robolectric's shadow notification manager. It
 * covers which channel each kind of event uses, that the open chat and a muted chat post nothing,
 * and that the inline reply action sends text or reports a failure. Messages come from Bob through
 * core, and posted polls until a notification with the given text exists.
 */
package dev.ipf.whitenoise.android

import android.app.*
import android.content.Intent
import androidx.core.app.NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification
import androidx.core.os.bundleOf
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Notifications posted for Alice, and replies sent from them. */
class NotifyTest : AppTest() {
    /**
     * All notifications the shadow manager holds at the moment of reading.
     */
    val all get() = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications
    fun Notification.text() = "${extras[Notification.EXTRA_TEXT]}"
    fun posted(text: String): Notification {
        until { all.any { it.text() == text } }
        return all.first { it.text() == text }
    }
    fun invite(name: String) = core { createGroup(bob.label, name, listOf(alice.accountIdHex), emptyList(), null).groupIdHex }
    fun group(name: String) = invite(name).also { core { acceptInvite(alice.label, it) } }

    @Test
    fun postsPerChannelSkippingOpenAndMutedChats() {
        // Three groups are accepted; Quiet is muted and Open stays on screen while Bob sends.
        val (open, quiet, loud) = listOf("Open", "Quiet", "Loud").map(::group)
        val dm = dmFromBob("hi")
        click("Quiet")
        clickIcon("More options")
        click("Don't notify")
        clickIcon("Back")
        click("Open")
        rule.waitForIdle()
        val mention = "nostr:${alice.npub}"
        core { listOf(open to "o", quiet to "q", dm to "d", loud to mention).forEach { (g, t) -> sendText(bob.label, g, t) } }
        invite("Party")
        // An invite uses invites_v2, a mention of Alice's npub uses mentions, and a plain DM uses
        // messages_dm with Bob as the sender.
        assertEquals("invites_v2", posted("Invited you to Party").channelId)
        assertEquals("mentions", posted(mention).channelId)
        assertEquals("messages_dm", posted("d").channelId)
        assertEquals("Bob", extractMessagingStyleFromNotification(posted("d"))!!.messages.single().person!!.name)
        // Neither the open chat nor the muted one produced a notification.
        assertEquals(0, all.count { it.text() in setOf("o", "q") })
    }

    @Test
    fun replySendsNonBlankTextOrReportsRetry() {
        val g = group("Team")
        core { sendText(bob.label, g, "hi") }
        val action = posted("hi").actions.single()
        // Fires the reply action's pending intent with the text filled in as its remote input
        // result, as the system does once the user has typed.
        fun reply(text: String) = action.actionIntent.send(rule.activity, 0, Intent().also {
            RemoteInput.addResultsToIntent(action.remoteInputs, it, bundleOf(action.remoteInputs[0].resultKey to text))
        })
        // The blank reply is not sent: only yo shows up in the query below, filtered by Alice's
        // key.
        reply(" ")
        reply("yo")
        posted("Reply sent")
        // Offline, the next reply fails and a notification asks to try again.
        core { online = false }
        reply("later")
        posted("Reply not sent. Try again when you're online.")
        val sent = core { timelineMessages(alice.label, TimelineMessageQueryFfi(g, null, null, null, null, null, 9u, alice.accountIdHex)) }
        assertEquals(listOf("yo"), sent.messages.map { it.message.plaintext })
    }
}
