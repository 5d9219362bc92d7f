package dev.ipf.whitenoise.android

import android.app.Application
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/** Holds the process-wide app state, made once over the core library at the process's start. */
class WhiteNoiseApplication : Application() {
    lateinit var appState: WhiteNoiseAppState
        private set

    override fun onCreate() {
        super.onCreate()
        appState = WhiteNoiseAppState(this, Marmot.fromSettings())
    }

    override fun onTerminate() {
        appState.shutdown()
        super.onTerminate()
    }
}
