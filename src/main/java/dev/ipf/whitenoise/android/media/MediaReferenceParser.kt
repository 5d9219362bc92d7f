/*
 * Converts between media attachment references and imeta message tags. Each tag holds "imeta"
 * followed by entries of the form "key value". parseAllImetaTags reads the fields back, and
 * imetaTag writes them. Every field round-trips except the ciphertext hash "x", which is written
 * but not read. The remaining helpers classify a reference by its MIME type prefix or its
 * encoding.
 */
package dev.ipf.whitenoise.android.media

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi

/** Media references as NIP-92 style `imeta` tags: one `"key value"` entry per field. */
object MediaReferenceParser {
    /**
     * Compared exactly, with case sensitivity, against the reference's messageEncoding.
     */
    private const val ENCRYPTED_MEDIA_ENCODING = "encrypted-media-v1"

    /** Every well-formed `imeta` tag of [tags]; a tag without a url or a media type is skipped. */
    fun parseAllImetaTags(tags: List<MessageTagFfi>): List<MediaAttachmentReferenceFfi> = tags.mapNotNull { tag ->
        if (tag.values.firstOrNull() != "imeta") return@mapNotNull null
        // Each entry splits at its first space, so "size 1024" becomes ("size", "1024"). An entry
        // with no space becomes (entry, "").
        val fields = tag.values.drop(1).map { it.substringBefore(' ') to it.substringAfter(' ', "") }
        // When a key repeats, its first entry wins.
        fun field(key: String) = fields.firstOrNull { it.first == key }?.second
        // Unlike the other fields, url may repeat, and every url is kept in tag order.
        val urls = fields.filter { it.first == "url" }.map { it.second }
        val mediaType = field("m")
        // A tag missing either a url or "m" yields no reference rather than a partial one.
        if (urls.isEmpty() || mediaType == null) return@mapNotNull null
        // The ciphertext hash ("x") is not read back: the reference derives it from its url.
        MediaAttachmentReferenceFfi(
            urls = urls,
            originalHashHex = field("ox").orEmpty(),
            nonceHex = field("n").orEmpty(),
            schemeVersion = field("v").orEmpty(),
            filename = field("filename").orEmpty(),
            mediaType = mediaType,
            messageEncoding = field("encoding").orEmpty(),
            size = field("size")?.toULongOrNull() ?: 0uL,
            dim = field("dim"),
            thumbhash = field("thumbhash"),
        )
    }

    /**
     * listOfNotNull drops only a missing dim or thumbhash. Every other field is always written,
     * even when empty. For example, an empty nonce is written as "n ", which parses back to ""
     * through substringAfter's default. Size is written in decimal, and parsing a non-number gives
     * 0.
     */
    fun imetaTag(reference: MediaAttachmentReferenceFfi): MessageTagFfi = MessageTagFfi(
        listOf("imeta") + reference.urls.map { "url $it" } + listOfNotNull(
            "m ${reference.mediaType}",
            "x ${reference.ciphertextSha256}",
            "ox ${reference.originalHashHex}",
            "n ${reference.nonceHex}",
            "v ${reference.schemeVersion}",
            "filename ${reference.filename}",
            "encoding ${reference.messageEncoding}",
            "size ${reference.size}",
            reference.dim?.let { "dim $it" },
            reference.thumbhash?.let { "thumbhash $it" },
        ),
    )

    /**
     * The prefix check ignores case, so "Image/PNG" counts as an image.
     */
    fun isImageMedia(reference: MediaAttachmentReferenceFfi): Boolean = reference.isOf("image/")

    fun isVideoMedia(reference: MediaAttachmentReferenceFfi): Boolean = reference.isOf("video/")

    fun isAudioMedia(reference: MediaAttachmentReferenceFfi): Boolean = reference.isOf("audio/")

    private fun MediaAttachmentReferenceFfi.isOf(prefix: String) = mediaType.startsWith(prefix, ignoreCase = true)

    fun isEncryptedMediaKind(reference: MediaAttachmentReferenceFfi): Boolean =
        reference.messageEncoding == ENCRYPTED_MEDIA_ENCODING
}
