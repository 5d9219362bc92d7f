/*
 * Compose disposal handle that removes the given lifecycle observer from its owner's lifecycle
 * when the effect leaves composition.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val resumeLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = resumeLifecycleOwner.lifecycle.removeObserver(observer)
}
