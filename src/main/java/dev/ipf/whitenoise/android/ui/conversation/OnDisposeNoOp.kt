/*
 * Disposal handle for effects that need no cleanup when leaving composition.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult

/** `onDispose {}` — a no-op [DisposableEffectResult]. */
class OnDisposeNoOp : DisposableEffectResult {
    override fun dispose() {}
}
