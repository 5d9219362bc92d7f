package dev.ipf.whitenoise.android

/** Build flags; this build is a debug build. */
object BuildConfig {
    const val DEBUG: Boolean = true
}
