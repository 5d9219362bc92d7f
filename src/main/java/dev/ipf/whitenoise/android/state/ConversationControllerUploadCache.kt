package dev.ipf.whitenoise.android.state

/**
 * Persists the bytes of an uploaded attachment to the on-disk media cache under [confirmedKey].
 */
internal fun ConversationController.persistConfirmedMediaUpload(
    confirmedKey: String,
    bytesToPersist: ByteArray,
    cacheGeneration: Int,
    ciphertextTag: String,
) {
    // Stored like a downloaded attachment, with ciphertextTag in the ciphertext SHA-256 position.
    appState.diskMediaCache.put(
        confirmedKey,
        bytesToPersist,
        cacheGeneration,
        ciphertextTag,
    )
}
