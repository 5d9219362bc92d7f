package dev.ipf.whitenoise.android.state

import java.io.File
import java.security.MessageDigest

/**
 * Decrypted media kept as files under the app's cache dir. An entry remembers the cache generation
 * it was written in and the SHA-256 of the ciphertext it came from; a read for another generation
 * or another ciphertext misses.
 */
class DiskMediaCache(private val directory: File) {
    fun put(key: String, bytes: ByteArray, generation: Int, ciphertextSha256: String) {
        directory.mkdirs()
        file(key).writeBytes(bytes)
        tagFile(key).writeText("$generation\n$ciphertextSha256")
    }

    fun get(key: String, generation: Int, ciphertextSha256: String): ByteArray? {
        val tag = tagFile(key).takeIf { it.exists() }?.readText() ?: return null
        if (tag != "$generation\n$ciphertextSha256") return null
        return file(key).takeIf { it.exists() }?.readBytes()
    }

    /** The file holding [key]'s bytes, for handing to a viewer; null when not cached. */
    fun fileFor(key: String): File? = file(key).takeIf { it.exists() }

    val sizeBytes: Long
        get() = directory.listFiles()?.filter { it.extension == "bin" }?.sumOf { it.length() } ?: 0L

    private fun name(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun file(key: String) = File(directory, name(key) + ".bin")

    private fun tagFile(key: String) = File(directory, name(key) + ".tag")
}
