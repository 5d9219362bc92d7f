/*
 * Looks up a chat's notify mode for an account and group in the mute preferences; as a function
 * type, it can be passed wherever a two-string lookup returning a mode is expected.
 */
package dev.ipf.whitenoise.android.state

class ShouldPostModeLookup(
    private val preferences: ChatMutePreferences,
) : (String, String) -> ChatNotifyMode {
    override operator fun invoke(
        accountPubkeyHex: String,
        groupIdHex: String,
    ): ChatNotifyMode = preferences.mode(accountPubkeyHex, groupIdHex)
}
