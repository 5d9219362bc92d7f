package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

/** What sits below a conversation's timeline. */
enum class ComposerGate { PENDING, NOTICE, INVITE, COMPOSER }

/** The composer's text, shared by the conversation's composer and a bubble's full-screen composer. */
class ComposerTextState {
    var value by mutableStateOf(TextFieldValue())
    val attachmentSheet = ComposerAttachmentSheetState()

    // The group whose draft and the message whose text were loaded last, so a second composer keeps the text.
    internal var loadedScopeId: String? = null
    internal var loadedEditId: String? = null
}

/** Whether the sheet behind the composer's attach button shows. */
class ComposerAttachmentSheetState {
    var visible by mutableStateOf(false)
        private set

    fun show() {
        visible = true
    }

    fun dismiss() {
        visible = false
    }
}

/** On resume the composer loses focus unless focus is being restored to it or a search field holds it. */
fun shouldClearFocusOnResume(restoreFocus: Boolean, searchOpen: Boolean): Boolean = !restoreFocus && !searchOpen
