/*
 * UI tests that drive the app through the AppTest helpers and check what the settings change.
 * Switching accounts in Settings shows the other account's chats. The Composer choice decides
 * whether Enter sends or adds a newline. Diagnostics names the active account and shows the
 * account count.
 */
package dev.ipf.whitenoise.android

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import dev.ipf.whitenoise.android.state.EnterKeyBehavior
import org.junit.Test

/** Settings (accounts, enter key) and Diagnostics; the screenshots switch is in [ChatsTest]. */
class SettingsTest : AppTest() {
    @Test
    fun choosingBobShowsBobsChats() {
        // The group is made for Bob alone, so Alice's list stays empty until the switch to Bob.
        core { createGroup(bob.label, "Club", emptyList(), emptyList(), null) }
        waitFor("No chats yet")
        click("Settings")
        click("Accounts")
        click("Bob")
        waitFor("Club")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun enterSendsOnlyWhenChosen() {
        dmFromBob("hi")
        click("Settings")
        click("Composer")
        click("Enter sends")
        // Two Backs leave Composer and then Settings, which lands on the chat list where Bob's DM
        // is.
        clickIcon("Back")
        clickIcon("Back")
        click("Bob")
        waitFor("Message")
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("ping")
        field.performKeyInput { pressKey(Key.Enter) }
        // The send is checked in the core's chat list, not on screen, by polling until Bob's
        // newest row holds "ping".
        until { core { chatList(bob.label) }[0].lastMessage?.plaintext == "ping" }
        // The setting is flipped through appState directly, so the same field stays on screen;
        // Enter then leaves "pong" in the field with a newline instead of sending it.
        rule.runOnIdle { appState.updateEnterKeyBehavior(EnterKeyBehavior.NEWLINE) }
        field.performTextInput("pong")
        field.performKeyInput { pressKey(Key.Enter) }
        field.assert(hasText("pong\n"))
    }

    @Test
    fun diagnosticsShowsActiveAccountAndCount() {
        click("Settings")
        click("Diagnostics")
        waitFor("Active account")
        rule.onNode(hasText("Active account") and hasText("Alice")).assertExists()
        // The count of 2 matches the two accounts, Alice and Bob, that these tests use.
        rule.onNode(hasText("Accounts") and hasText("2")).assertExists()
    }
}
