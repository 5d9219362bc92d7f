/*
 * Start shows Alice's empty chat list, then Bob's DM and its text once it arrives.
 */
package dev.ipf.whitenoise.android

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsTheActiveAccountsChatList() {
        waitFor("Alice")
        waitFor("No chats yet")
        dmFromBob("hello")
        waitFor("Bob")
        waitFor("hello")
    }
}
