/*
 * MainShell is the signed-in navigation root: it picks whether an open conversation, a profile
 * sheet over the current section, a loading screen, or the Chats, Settings or Diagnostics screen
 * is drawn. Navigation state lives in local Compose state, with the section, settings detail and
 * selected group id saved across recreation. A ChatsController is recreated for each account and
 * runtime generation and feeds both the chat list and the effects. Those effects route inbound
 * notification targets, restore the saved chat once the list loads, mirror the selection into the
 * app state and reset navigation when the active account changes.
 */
package dev.ipf.whitenoise.android.ui.navigation

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.SecureFlagPolicy
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.notifications.NotificationNavStep
import dev.ipf.whitenoise.android.notifications.NotificationTarget
import dev.ipf.whitenoise.android.notifications.resolveNotificationNav
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.nextNavAccountRef
import dev.ipf.whitenoise.android.state.shouldResetNavOnAccountChange
import dev.ipf.whitenoise.android.ui.chats.ChatsScreen
import dev.ipf.whitenoise.android.ui.common.LoadingScreen
import dev.ipf.whitenoise.android.ui.common.WindowSecureFlag
import dev.ipf.whitenoise.android.ui.conversation.ConversationScreen
import dev.ipf.whitenoise.android.ui.conversation.ConversationScrollSnapshot
import dev.ipf.whitenoise.android.ui.conversation.conversationScrollKey
import dev.ipf.whitenoise.android.ui.profile.ProfileSheet
import dev.ipf.whitenoise.android.ui.settings.DiagnosticsScreen
import dev.ipf.whitenoise.android.ui.settings.SettingsScreen

@Composable
fun MainShell(
    appState: WhiteNoiseAppState,
    inboundNotificationTarget: NotificationTarget? = null,
    onNotificationTargetHandled: (NotificationTarget) -> Unit = {},
) {
    // Kept as the enum's name string and parsed at each composition, so a saved name that no
    // longer matches a MainSection falls back to Chats.
    var sectionName by rememberSaveable { mutableStateOf(MainSection.Chats.name) }
    var settingsDetailName by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable; after recreation it starts null and is rebuilt from savedSelectedGroupIdHex by
    // the restore effect below.
    var selectedChat by remember { mutableStateOf<ChatListItem?>(null) }
    var savedSelectedGroupIdHex by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so it is false again after recreation and the restore effect gets one more
    // chance to reopen the saved chat.
    var hasRestoredSelectedChat by remember { mutableStateOf(false) }
    var selectedChatFocusMessageId by remember { mutableStateOf<String?>(null) }
    // False for notification opens, which focus the message without highlighting it.
    var selectedChatFocusHighlight by remember { mutableStateOf(true) }
    // True when the open came from a notification route.
    var selectedChatOpenedFromNotification by remember { mutableStateOf(false) }
    // Set while the open conversation was just created; cleared when it closes.
    var selectedChatJustCreated by remember { mutableStateOf(false) }
    // Set from the same isFirstDmSend flag as selectedChatJustCreated whenever a chat is opened
    // from the list or a profile.
    var selectedChatOpenedAsDmHint by remember { mutableStateOf(false) }
    // Scroll positions keyed by conversationScrollKey(account, group), so each conversation
    // reopens where it was left during this composition.
    val conversationScrollSnapshots = remember {
        mutableStateMapOf<String, ConversationScrollSnapshot>()
    }
    // Moved only through its own transition methods at each open, close and profile step, and put
    // back by resetChatListReturnHeadSnap on every navigation reset.
    var chatListReturnHeadSnap by remember {
        mutableStateOf<ChatListReturnHeadSnapState>(ChatListReturnHeadSnapState.Unarmed)
    }
    // True only from a SwitchAccount step until a later step or a cleared target; while true the
    // section screens give way to LoadingScreen.
    var routingNotification by remember { mutableStateOf(false) }
    // The last account ref that navigation has settled on; it trails activeAccountRef until the
    // account-change effect below runs.
    var previousActiveAccountRef by remember { mutableStateOf(appState.activeAccountRef) }

    // Keyed on account and runtime generation, so switching accounts or restarting the runtime
    // builds a fresh controller rather than reusing one bound to stale data.
    val chatsController = remember(appState.activeAccountRef, appState.runtimeGeneration) {
        ChatsController(appState)
    }
    val section = runCatching { MainSection.valueOf(sectionName) }.getOrElse { MainSection.Chats }
    val settingsDetail = settingsDetailName?.let { name ->
        runCatching { SettingsDetail.valueOf(name) }.getOrNull()
    }

    // When the controller key changes, the old controller is detached in onDispose before the new
    // one is attached.
    DisposableEffect(chatsController) {
        appState.attachChatsController(chatsController)
        onDispose { appState.detachChatsController(chatsController) }
    }

    LaunchedEffect(chatsController, appState.activeAccountRef, appState.runtimeGeneration) {
        chatsController.bind(appState.activeAccountRef)
    }
    // Tell the controller whether the chat list is on screen.
    val chatListVisible = selectedChat == null
    LaunchedEffect(chatsController, chatListVisible) {
        chatsController.setChatListVisible(chatListVisible)
        if (chatListVisible) {
            chatListReturnHeadSnap = chatListReturnHeadSnap.onChatListBecameVisible()
        }
    }
    // Notification routing: resolve an inbound target once the target account's
    // chat list is loaded (bound to that account and not loading).
    LaunchedEffect(
        inboundNotificationTarget,
        appState.activeAccountRef,
        appState.runtimeGeneration,
        appState.accounts,
        chatsController,
        chatsController.boundAccountRef,
        chatsController.isLoading,
        chatsController.items,
        previousActiveAccountRef,
    ) {
        // A cleared target also clears the routing flag, so the loading screen cannot outlive the
        // notification it was shown for.
        val target = inboundNotificationTarget ?: run {
            routingNotification = false
            return@LaunchedEffect
        }
        // With no accounts loaded yet, resolving would wrongly report the target's account as
        // missing, so the effect waits for the accounts key to change.
        if (appState.accounts.isEmpty()) return@LaunchedEffect
        // Ready means bound to the target's account, which may differ from the active one until a
        // switch completes, and past the reset for an account change, which would close the chat.
        val chatListReady = chatsController.boundAccountRef == target.accountRef &&
            previousActiveAccountRef == target.accountRef &&
            !chatsController.isLoading
        // Archived chats are included, so a notification for an archived group can still open it.
        val allChats = chatsController.items + chatsController.archivedItems
        val step = resolveNotificationNav(
            target = target,
            // An account's label is its account ref, the one notification targets carry.
            availableAccountRefs = appState.accounts.map { it.label }.toSet(),
            activeAccountRef = appState.activeAccountRef,
            chatListReady = chatListReady,
            knownGroupIdHexes = allChats.map { it.group.groupIdHex }.toSet(),
        )
        when (step) {
            is NotificationNavStep.SwitchAccount -> {
                // onNotificationTargetHandled is not called here; the target stays inbound and
                // this effect runs again as the active account, bound account and loading keys
                // change after the switch.
                routingNotification = true
                chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                selectedChat = null
                selectedChatFocusMessageId = null
                selectedChatJustCreated = false
                selectedChatOpenedAsDmHint = false
                appState.launchMutation { appState.switchAccountForNotification(step) }
            }
            // Nothing to do; a later change in the bound account, loading state or items reruns
            // the effect.
            NotificationNavStep.AwaitChatList -> Unit
            is NotificationNavStep.OpenConversation -> {
                // Routed opens always start from the Chats section.
                sectionName = MainSection.Chats.name
                settingsDetailName = null
                // If no chat matches the group id, the target is still marked handled and the chat
                // list stays on screen.
                val item = allChats.firstOrNull { it.group.groupIdHex == step.groupIdHex }
                if (item != null) {
                    step.focusMessageIdHex?.let { id ->
                        appState.launchMutation { appState.focusMessage(target, id) }
                    }
                    selectedChatFocusMessageId = step.focusMessageIdHex
                    // Focus without highlight, unlike a tap from the chat list, which sets
                    // highlight to true.
                    selectedChatFocusHighlight = false
                    selectedChatOpenedFromNotification = true
                    selectedChatJustCreated = false
                    selectedChatOpenedAsDmHint = false
                    chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                    selectedChat = item
                }
                routingNotification = false
                onNotificationTargetHandled(target)
            }
            NotificationNavStep.MissingAccount -> {
                routingNotification = false
                sectionName = MainSection.Chats.name
                settingsDetailName = null
                chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                selectedChat = null
                selectedChatFocusMessageId = null
                selectedChatJustCreated = false
                selectedChatOpenedAsDmHint = false
                appState.present(R.string.toast_notification_account_unavailable)
                onNotificationTargetHandled(target)
            }
            NotificationNavStep.MissingConversation -> {
                routingNotification = false
                // Land on the chat list and say why the conversation is gone.
                sectionName = MainSection.Chats.name
                settingsDetailName = null
                chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                selectedChat = null
                selectedChatFocusMessageId = null
                selectedChatJustCreated = false
                selectedChatOpenedAsDmHint = false
                appState.present(R.string.toast_notification_conversation_unavailable)
                onNotificationTargetHandled(target)
            }
        }
    }

    // Restore the saved selected chat once the active account's chat list has loaded.
    LaunchedEffect(
        chatsController,
        chatsController.boundAccountRef,
        chatsController.isLoading,
        chatsController.items,
    ) {
        // The restore runs at most once per composition lifetime, so later list updates never
        // reopen a chat the user closed.
        if (hasRestoredSelectedChat) return@LaunchedEffect

        val chatListReady = chatsController.boundAccountRef == appState.activeAccountRef &&
            !chatsController.isLoading
        // Returns without setting hasRestoredSelectedChat, so the effect retries when the bound
        // account, loading flag or items change.
        if (!chatListReady) return@LaunchedEffect

        savedSelectedGroupIdHex?.let { groupIdHex ->
            if (selectedChat == null) {
                val restoredChat = (chatsController.items + chatsController.archivedItems)
                    .firstOrNull { it.group.groupIdHex == groupIdHex }
                if (restoredChat != null) {
                    chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                    selectedChatFocusMessageId = null
                    selectedChatOpenedFromNotification = false
                    selectedChatOpenedAsDmHint = false
                    selectedChat = restoredChat
                }
            }
        }
        // Set even when the saved group is gone, so a stale id does not reopen a chat that
        // reappears later.
        hasRestoredSelectedChat = true
    }

    // Writing is gated on the restore, otherwise the null selection present right after recreation
    // would overwrite the saved group id before it could be restored.
    LaunchedEffect(selectedChat?.group?.groupIdHex, hasRestoredSelectedChat) {
        if (hasRestoredSelectedChat) {
            savedSelectedGroupIdHex = selectedChat?.group?.groupIdHex
        }
    }

    // The selected group is the active conversation.
    LaunchedEffect(selectedChat?.id) {
        // Keyed on selectedChat?.id, so reopening the same item does not call
        // setActiveConversation again.
        appState.setActiveConversation(selectedChat?.group?.groupIdHex)
    }
    DisposableEffect(Unit) {
        // When MainShell leaves composition, the active conversation is cleared through a launched
        // mutation because onDispose cannot suspend.
        onDispose { appState.launchMutation { appState.setActiveConversation(null) } }
    }

    // Reset navigation when the active account actually changes.
    LaunchedEffect(appState.activeAccountRef) {
        val current = appState.activeAccountRef
        // Whether a change counts, for example from a null ref to the first account, is decided by
        // shouldResetNavOnAccountChange; the notification effect waits for
        // previousActiveAccountRef to reach the target account so this reset cannot close a chat
        // it just opened.
        if (shouldResetNavOnAccountChange(previousActiveAccountRef, current)) {
            selectedChat = null
            selectedChatFocusMessageId = null
            selectedChatJustCreated = false
            selectedChatOpenedAsDmHint = false
            chatListReturnHeadSnap = resetChatListReturnHeadSnap()
            sectionName = MainSection.Chats.name
            settingsDetailName = null
        }
        previousActiveAccountRef = nextNavAccountRef(previousActiveAccountRef, current)
    }

    // Shared by ConversationScreen and ProfileSheet, so opening a group from a profile inside a
    // conversation swaps the conversation and closes the profile.
    val openGroupFromProfile: (ChatListItem, Boolean) -> Unit = { item, isFirstDmSend ->
        chatListReturnHeadSnap = chatListReturnHeadSnap.openGroupFromProfileSheet()
        selectedChatFocusMessageId = null
        selectedChatOpenedFromNotification = false
        selectedChatJustCreated = isFirstDmSend
        selectedChatOpenedAsDmHint = isFirstDmSend
        selectedChat = item
        appState.clearPresentedProfile()
    }

    val pendingProfileNpub = appState.pendingProfileNpub
    if (selectedChat != null) {
        // Copied into a val because a delegated var cannot be smart-cast after the null check.
        val openChat = selectedChat!!
        // Including the account keeps two accounts that share a group id from sharing a scroll
        // position.
        val conversationScrollKey = conversationScrollKey(appState.activeAccountRef, openChat.group.groupIdHex)
        ConversationScreen(
            appState = appState,
            group = openChat,
            onBack = {
                selectedChat = null
                selectedChatFocusMessageId = null
                selectedChatJustCreated = false
                selectedChatOpenedAsDmHint = false
            },
            focusMessageIdHex = selectedChatFocusMessageId,
            focusHighlight = selectedChatFocusHighlight,
            openedFromNotification = selectedChatOpenedFromNotification,
            isJustCreated = selectedChatJustCreated,
            dmOpenedFromJustCreateHint = selectedChatOpenedAsDmHint,
            onOpenGroup = openGroupFromProfile,
            initialScrollSnapshot = conversationScrollSnapshots[conversationScrollKey],
            onScrollSnapshotChange = { snapshot ->
                if (snapshot == null) {
                    // A null snapshot drops the entry, so the next open of this conversation
                    // starts without a saved position.
                    conversationScrollSnapshots.remove(conversationScrollKey)
                } else {
                    conversationScrollSnapshots[conversationScrollKey] = snapshot
                }
            },
        )
        // While a conversation is open nothing else is drawn, including a pending profile sheet or
        // the loading screen.
        return
    } else if (pendingProfileNpub != null) {
        // The profile sheet stands atop the current section.
        ProfileSheet(
            appState = appState,
            userNpub = pendingProfileNpub,
            onOpenGroup = openGroupFromProfile,
            onDismiss = {
                chatListReturnHeadSnap = chatListReturnHeadSnap.dismissChatListProfile()
                appState.clearPresentedProfile()
            },
            secureFlagPolicy = if (section != MainSection.Chats) {
                // Outside Chats the sheet inherits the window's secure flag; in Chats it follows
                // the chat screenshot setting, matching the WindowSecureFlag set below.
                SecureFlagPolicy.Inherit
            } else if (appState.allowChatScreenshotsInChats) {
                SecureFlagPolicy.SecureOff
            } else {
                SecureFlagPolicy.SecureOn
            },
        )
    }

    // Show a loading screen while a notification route switches accounts.
    if (routingNotification) {
        // This check follows the profile sheet and comes before the section screens, so a routing
        // switch hides the sections but not a sheet already presented.
        LoadingScreen()
        return
    }

    when (section) {
        MainSection.Chats -> {
            // Only the Chats section sets the window secure flag from the screenshot setting; the
            // other sections do not set it here.
            WindowSecureFlag(enabled = !appState.allowChatScreenshotsInChats)
            // Read at each composition and passed down; ChatsScreen reports consumption through
            // onConversationReturnHeadHandled, which advances the state.
            val returnHead = chatListReturnHeadSnap.publishedConversationReturnHead()
            ChatsScreen(
                appState = appState,
                chatsController = chatsController,
                onOpenSettings = {
                    chatListReturnHeadSnap = resetChatListReturnHeadSnap()
                    sectionName = MainSection.Settings.name
                    settingsDetailName = null
                },
                onOpenChat = { item, focusId, isFirstDmSend, listHeadMessageIdHex ->
                    selectedChatFocusMessageId = focusId
                    selectedChatFocusHighlight = true
                    selectedChatOpenedFromNotification = false
                    selectedChatJustCreated = isFirstDmSend
                    selectedChatOpenedAsDmHint = isFirstDmSend
                    chatListReturnHeadSnap = chatListReturnHeadSnap.openGroupFromChatList(
                        listHeadMessageIdHex,
                    )
                    selectedChat = item
                },
                publishedConversationReturnHead = returnHead,
                onConversationReturnHeadHandled = {
                    chatListReturnHeadSnap = chatListReturnHeadSnap.onConversationReturnHeadHandled()
                },
                onOpenNpub = { npub, listHeadMessageIdHex ->
                    chatListReturnHeadSnap = chatListReturnHeadSnap.presentProfileFromChatList(
                        listHeadMessageIdHex,
                    )
                    appState.presentProfile(npub)
                },
            )
        }
        MainSection.Settings -> {
            SettingsScreen(
                appState = appState,
                onBack = {
                    sectionName = MainSection.Chats.name
                    settingsDetailName = null
                },
                onOpenDiagnostics = { sectionName = MainSection.Diagnostics.name },
                detail = settingsDetail,
                onDetailChange = { settingsDetailName = it?.name },
            )
        }
        MainSection.Diagnostics -> {
            DiagnosticsScreen(
                appState = appState,
                onBack = { sectionName = MainSection.Settings.name },
            )
        }
    }
}
