package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi

/**
 * Writes a downloaded attachment's plaintext to the on-disk media cache under [cacheKey].
 */
internal fun ConversationController.cacheDownloadedAttachment(
    cacheKey: String,
    plaintext: ByteArray,
    cacheGeneration: Int,
    reference: MediaAttachmentReferenceFfi,
) {
    // Stores the plaintext under cacheKey, together with cacheGeneration and the reference's
    // ciphertext SHA-256.
    appState.diskMediaCache.put(
        cacheKey,
        plaintext,
        cacheGeneration,
        reference.ciphertextSha256,
    )
}
