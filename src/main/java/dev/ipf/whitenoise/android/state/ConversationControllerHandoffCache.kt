package dev.ipf.whitenoise.android.state

/**
 * Persists media bytes already held locally to the on-disk media cache under [cacheKey].
 */
internal fun ConversationController.handoffMediaCache(
    cacheKey: String,
    bytesToPersist: ByteArray,
    cacheGeneration: Int,
    ciphertextTag: String,
) {
    // ciphertextTag goes where downloaded attachments store their ciphertext SHA-256.
    appState.diskMediaCache.put(
        cacheKey,
        bytesToPersist,
        cacheGeneration,
        ciphertextTag,
    )
}
