/*
 * Unit tests of notification rules. They check the order in which notification navigation resolves
 * a target, which reply outcome each failure maps to, and which channel an update goes to when
 * several apply.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.*
import dev.ipf.marmotkit.NotificationTriggerFfi.*
import dev.ipf.whitenoise.android.notifications.NotificationChannelSpec.*
import dev.ipf.whitenoise.android.notifications.NotificationNavStep.*
import dev.ipf.whitenoise.android.state.NotificationReplySendOutcome.*
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationRulesTest {
    @Test
    fun navStepChecksAccountThenListThenGroup() {
        // The target is account "a", group "g", message "m"; known accounts are the given and the
        // active one, and group is the only known group.
        fun nav(account: String = "a", active: String = "a", ready: Boolean = true, group: String = "g") =
            resolveNotificationNav(NotificationTarget("a", "g", "m"), setOf(account, active), active, ready, setOf(group))
        // Each call breaks one condition in turn: an unknown target account, another active
        // account, a list not ready, an unknown group; the last call meets them all.
        assertEquals(
            listOf(MissingAccount, SwitchAccount("a"), AwaitChatList, MissingConversation, OpenConversation("g", "m")),
            listOf(nav("b", "b"), nav(active = "b"), nav(ready = false), nav(group = "h"), nav()),
        )
    }

    @Test
    fun replyOutcomeFromFailure() = assertEquals(
        listOf(SENT, TRANSIENT_FAILURE, NON_RETRYABLE_FAILURE, NON_RETRYABLE_FAILURE),
        listOf(null, MarmotException("", true), MarmotException("", false), Exception()).map(::notificationReplyOutcome),
    )

    @Test
    fun channelByPriority() {
        // Only kind, mention, DM flag and trigger vary; the other fields are empty or null.
        fun spec(kind: ULong, mention: Boolean, dm: Boolean, trigger: NotificationTriggerFfi = NEW_MESSAGE) =
            NotificationChannelSpec.forUpdate(NotificationUpdateFfi(trigger, mention, dm, "", "", "", null, null, kind, "", null, null, ""))
        // A reaction wins over a mention, a mention over a DM and a DM over a group, while a
        // group-invite trigger gives INVITES even for a reaction that mentions.
        assertEquals(
            listOf(REACTIONS, MENTIONS, DIRECT_MESSAGES, GROUP_MESSAGES, INVITES),
            listOf(
                spec(KIND_REACTION, true, true), spec(KIND_CHAT, true, true), spec(KIND_CHAT, false, true),
                spec(KIND_CHAT, false, false), spec(KIND_REACTION, true, true, GROUP_INVITE),
            ),
        )
    }
}
