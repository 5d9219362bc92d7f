package dev.ipf.whitenoise.android.state

import android.content.Context

/** Which of a chat's messages may post a notification. */
enum class ChatNotifyMode { ALL, MENTIONS, NONE }

/** Per account and chat notify modes, kept in SharedPreferences. */
class ChatMutePreferences(context: Context) {
    private val preferences = context.getSharedPreferences("chat_mute", Context.MODE_PRIVATE)

    fun mode(accountPubkeyHex: String, groupIdHex: String): ChatNotifyMode =
        preferences.getString(key(accountPubkeyHex, groupIdHex), null)
            ?.let { stored -> ChatNotifyMode.entries.firstOrNull { it.name == stored } }
            ?: ChatNotifyMode.ALL

    fun setMode(accountPubkeyHex: String, groupIdHex: String, mode: ChatNotifyMode) {
        preferences.edit().putString(key(accountPubkeyHex, groupIdHex), mode.name).apply()
    }

    private fun key(accountPubkeyHex: String, groupIdHex: String) = "$accountPubkeyHex:$groupIdHex"
}
