// Stand-in for the core library dev.ipf.marmotkit (not served): npub keys (bech32, BIP-173) and hex.
package dev.ipf.marmotkit

private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
private const val HRP = "npub"
private val GENERATORS = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

/** Bech32 `npub1…` of a 32-byte key in hex. */
fun npubFromPubkeyHex(pubkeyHex: String): String {
    val data = checkNotNull(regroup(pubkeyHex.unhex().map { it.toInt() and 0xff }, 8, 5, pad = true))
    val checksum = polymod(expandedHrp() + data + List(6) { 0 }) xor 1
    return HRP + "1" + (data + List(6) { checksum shr 5 * (5 - it) and 31 }).map(CHARSET::get).joinToString("")
}

/** The key of a valid `npub1…` (or `nostr:npub1…`), else null. */
fun pubkeyHexFromNpub(npub: String): String? {
    val text = npub.removePrefix("nostr:")
    if (text != text.lowercase() && text != text.uppercase()) return null
    val separator = text.lastIndexOf('1')
    if (separator < 0 || text.substring(0, separator).lowercase() != HRP) return null
    val values = text.substring(separator + 1).lowercase().map { CHARSET.indexOf(it) }
    if (values.size < 6 || values.any { it < 0 } || polymod(expandedHrp() + values) != 1) return null
    return regroup(values.dropLast(6), 5, 8, pad = false)?.takeIf { it.size == 32 }?.map { it.toByte() }?.toByteArray()?.hex()
}

private fun expandedHrp() = HRP.map { it.code shr 5 } + 0 + HRP.map { it.code and 31 }

private fun polymod(values: List<Int>): Int = values.fold(1) { checksum, value ->
    val top = checksum ushr 25
    GENERATORS.foldIndexed((checksum and 0x1ffffff) shl 5 xor value) { i, acc, generator ->
        if (top shr i and 1 == 1) acc xor generator else acc
    }
}

/** BIP-173 `convertbits`: [from]-bit values as [to]-bit values; null on bad padding. */
private fun regroup(values: List<Int>, from: Int, to: Int, pad: Boolean): List<Int>? {
    var acc = 0
    var bits = 0
    val max = (1 shl to) - 1
    val out = mutableListOf<Int>()
    for (value in values) {
        acc = acc shl from or value
        bits += from
        while (bits >= to) {
            bits -= to
            out += acc shr bits and max
        }
    }
    if (pad && bits > 0) out += acc shl to - bits and max
    if (!pad && (bits >= from || acc shl to - bits and max != 0)) return null
    return out
}

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
