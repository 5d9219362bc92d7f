package dev.ipf.whitenoise.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import dev.ipf.marmotkit.Marmot
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as a user does, over the stand-in: Alice is active, Bob is the other local account. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val appState get() = (rule.activity.application as WhiteNoiseApplication).appState
    val marmot get() = appState.marmot
    val alice get() = marmot.accounts[0]
    val bob get() = marmot.accounts[1]

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(5_000) { shows(text, substring) }

    /** Waits with the main looper running, for conditions that don't read the screen. */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    fun waitGone(text: String) = rule.waitUntil(5_000) { !shows(text) }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        rule.onAllNodesWithText(text, substring).onFirst().performClick()
    }

    fun clickIcon(description: String) {
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    /** Drives the core directly, as another member would. */
    fun <T> core(block: suspend Marmot.() -> T): T = runBlocking { marmot.block() }

    /** Bob's DM to Alice, which Alice has accepted; returns its group id. */
    fun dmFromBob(vararg texts: String): String = core {
        val group = directMessage(bob.label, alice.accountIdHex).groupIdHex
        sendText(bob.label, group, texts.first())
        acceptInvite(alice.label, group)
        texts.drop(1).forEach { sendText(bob.label, group, it) }
        group
    }
}
