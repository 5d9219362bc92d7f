package dev.ipf.whitenoise.android.ui.common

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Sets FLAG_SECURE on the activity's window while [enabled]; clears it otherwise and on leaving. */
@Composable
fun WindowSecureFlag(enabled: Boolean) {
    val window = LocalActivity.current?.window ?: return
    DisposableEffect(window, enabled) {
        window.setFlags(if (enabled) FLAG_SECURE else 0, FLAG_SECURE)
        onDispose { window.clearFlags(FLAG_SECURE) }
    }
}
