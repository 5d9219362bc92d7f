/*
 * Checks how MainActivity follows a notification target put into its intent, both at launch and in
 * a new intent. It switches the active account when needed, or returns to the chat list with a
 * toast when the group or the account is unknown. An empty compose rule is used and the activity
 * is built by hand, so the test decides which intent arrives and when.
 */
package dev.ipf.whitenoise.android

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.ipf.whitenoise.android.notifications.NotificationTarget
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast

/** MainActivity given a notification's target at its start or in a new intent. */
@RunWith(RobolectricTestRunner::class)
class NotifyRouteTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    val app = ApplicationProvider.getApplicationContext<WhiteNoiseApplication>()
    val marmot = app.appState.marmot
    /**
     * Packs an account and a group into a MainActivity intent the way a notification would.
     */
    fun target(a: String, g: String) = NotificationTarget(a, g, null).putInto(Intent(app, MainActivity::class.java))
    fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    fun until(done: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); done() }
    /**
     * A chat counts as opened for the account when More options shows and the app state names it
     * as active.
     */
    fun opened(account: String) = until { has(hasContentDescription("More options")) && app.appState.activeAccountRef == account }
    fun toastOnChatList(text: String) = until { has(hasText("Search chats or paste an npub")) && ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun opensTheTargetSwitchingAccountsOrSaysWhyNot() {
        val g = runBlocking {
            marmot.createGroup("Alice", "Team", listOf(marmot.accounts[1].accountIdHex), emptyList(), null).groupIdHex.also { marmot.acceptInvite("Bob", it) }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, target("Alice", g)).setup()
        opened("Alice")
        // The clock is paused so the frame with the indeterminate progress shown after the intent
        // for Bob can be caught before it passes.
        rule.mainClock.autoAdvance = false
        activity.newIntent(target("Bob", g))
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); has(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)) }
        rule.mainClock.autoAdvance = true
        opened("Bob")
        // Group id 00 belongs to no group, and Carol is not a local account.
        activity.newIntent(target("Bob", "00"))
        toastOnChatList("That conversation is no longer available")
        activity.newIntent(target("Carol", g))
        toastOnChatList("That account is not on this device")
    }
}
