package dev.ipf.whitenoise.android.ui.navigation

/**
 * Keeps the chat list's head (the last-message id of its top visible row) across a visit to a
 * conversation or a profile, and publishes it once on return so the list scrolls back to that row.
 */
sealed class ChatListReturnHeadSnapState {
    data object Unarmed : ChatListReturnHeadSnapState()

    /** A profile opened from the list is showing. */
    data class InProfile(val head: String) : ChatListReturnHeadSnapState()

    /** A conversation opened from the list (directly or through its profile sheet) is showing. */
    data class InConversation(val head: String) : ChatListReturnHeadSnapState()

    /** Back on the list; the head waits for the list to restore it. */
    data class Published(val head: String) : ChatListReturnHeadSnapState()

    fun openGroupFromChatList(listHeadMessageIdHex: String?): ChatListReturnHeadSnapState =
        listHeadMessageIdHex?.let(::InConversation) ?: Unarmed

    fun presentProfileFromChatList(listHeadMessageIdHex: String?): ChatListReturnHeadSnapState =
        listHeadMessageIdHex?.let(::InProfile) ?: Unarmed

    /** A profile that came from the list carries its head into the conversation it opens. */
    fun openGroupFromProfileSheet(): ChatListReturnHeadSnapState =
        if (this is InProfile) InConversation(head) else this

    fun dismissChatListProfile(): ChatListReturnHeadSnapState =
        if (this is InProfile) Published(head) else this

    fun onChatListBecameVisible(): ChatListReturnHeadSnapState =
        if (this is InConversation) Published(head) else this

    fun publishedConversationReturnHead(): String? = (this as? Published)?.head

    fun onConversationReturnHeadHandled(): ChatListReturnHeadSnapState =
        if (this is Published) Unarmed else this
}

/** Drops any kept head, for navigation that does not return to the same list. */
fun resetChatListReturnHeadSnap(): ChatListReturnHeadSnapState = ChatListReturnHeadSnapState.Unarmed
