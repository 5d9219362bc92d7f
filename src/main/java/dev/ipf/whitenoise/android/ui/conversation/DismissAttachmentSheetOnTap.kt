/*
 * Gesture handler object passed where Compose expects a pointer-input handler, linking tap
 * detection to the composer's attachment sheet state.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerAttachmentSheetState

/**
 * Pointer-input handler that dismisses the attachment sheet on any tap.
 */
internal class DismissAttachmentSheetOnTap(
    private val composerAttachmentSheet: ComposerAttachmentSheetState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is passed, so there is no double-tap wait and each completed tap calls
        // dismiss at once; detectTapGestures keeps handling taps until the pointer scope is
        // cancelled.
        detectTapGestures(
            onTap = { composerAttachmentSheet.dismiss() },
        )
    }
}
