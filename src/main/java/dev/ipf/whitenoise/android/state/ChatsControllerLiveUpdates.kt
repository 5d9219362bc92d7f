/*
 * Keeps a ChatsController's chat list in step with a live subscription. It pulls one update at a
 * time on the IO dispatcher, then either folds a changed row into the list or removes a row by
 * group id. It also sets the caller's shared flag once anything arrives. Scope activity is checked
 * before every fetch, and the loop ends when nextChatListUpdate returns null.
 */
package dev.ipf.whitenoise.android.state

import android.util.Log
import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatListSubscriptionUpdateFfi
import dev.ipf.whitenoise.android.BuildConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Applies live chat-list subscription updates until the stream ends or [scope] is no longer active.
 */
internal suspend fun ChatsController.runLiveChatListUpdates(
    scope: CoroutineScope,
    receivedLiveUpdate: Ref.BooleanRef,
    chatListStream: ChatListSubscription,
    accountRef: String,
) {
    // Returning here avoids a blocking fetch when the scope is already cancelled.
    if (!scope.isActive) return
    var update = withContext(Dispatchers.IO) { nextChatListUpdate(chatListStream) }

    while (update != null) {
        // Set on each update and never cleared here, so the caller can tell the stream delivered
        // at least once.
        receivedLiveUpdate.element = true
        when (update) {
            is ChatListSubscriptionUpdateFfi.Row -> {
                requestChatRowProfiles(update.row)
                if (BuildConfig.DEBUG) {
                    // Debug builds log only the first 8 characters of the account ref.
                    Log.i(
                        "DMChats",
                        "chat list update account=${accountRef.take(8)} " +
                            "trigger=${update.trigger} ${update.row.debugSummary()}",
                    )
                }
                foldChatRow(update.row)
            }
            is ChatListSubscriptionUpdateFfi.RemoveRow -> {
                if (BuildConfig.DEBUG) {
                    Log.i(
                        "DMChats",
                        "chat list remove account=${accountRef.take(8)} " +
                            "trigger=${update.trigger} id=${update.groupIdHex.take(8)}",
                    )
                }
                removeChatRow(update.groupIdHex)
            }
        }
        // Checked after each update is applied, so cancellation stops the loop before waiting on
        // another fetch.
        if (!scope.isActive) return
        update = withContext(Dispatchers.IO) { nextChatListUpdate(chatListStream) }
    }
}
