/*
 * Shows the app's one screen, the main shell inside the app theme, and steers it toward the
 * conversation named by a notification's intent. The target is read from the launching intent in
 * onCreate, and from each later intent in onNewIntent, into Compose state, so the shell recomposes
 * whenever it changes. The shell reports back which target it has handled. Only a matching report
 * clears the target, and the intent's extras are wiped as well. On Android 13 and later, onCreate
 * also asks once for the notification permission when it has not been granted.
 */
package dev.ipf.whitenoise.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalHapticFeedback
import dev.ipf.whitenoise.android.notifications.NotificationTarget
import dev.ipf.whitenoise.android.ui.navigation.MainShell
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme

/** The app's one activity: the main shell, routed to the notification target its intent carries. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so each assignment here recomposes the content that reads it. It is null when
     * no notification route is pending.
     */
    private var notificationTarget by mutableStateOf<NotificationTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An ordinary launch carries no target extras, so this stays null.
        notificationTarget = NotificationTarget.fromIntent(intent)
        val appState = (application as WhiteNoiseApplication).appState
        // Local notifications need the user's consent from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The result is ignored. Registering here in onCreate, before the activity starts, is
            // required by the activity result API.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            val haptics = LocalHapticFeedback.current
            // SideEffect runs after every successful composition, so the app state always holds
            // the haptics of the current composition.
            SideEffect { appState.hapticFeedback = haptics }
            WhiteNoiseTheme {
                // The callback receives the target the shell has finished routing.
                MainShell(appState, notificationTarget) { handled ->
                    if (notificationTarget == handled) {
                        // The target is cleared only when it is still the one reported. A newer
                        // target set by onNewIntent in the meantime survives the report of the
                        // older one.
                        notificationTarget = null
                        // A recreated activity must not route the same target again.
                        intent.replaceExtras(Bundle())
                    }
                }
            }
        }
    }

    /**
     * Delivers intents that reach the activity while it already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, such as the replaceExtras call above, then work on this new
        // intent and not the one that created the activity.
        setIntent(intent)
        notificationTarget = NotificationTarget.fromIntent(intent)
    }
}
