/*
 * Unit tests of pure media and share parsing. One test covers the imeta tag round trip and the
 * media-kind predicates of MediaReferenceParser. The other covers the text formats for a shared
 * location (geo:), user (nostr:npub) and vCard contact, with inputs each parser must reject.
 */
package dev.ipf.whitenoise.android.media

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.marmotkit.npubFromPubkeyHex
import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.formatLocationShareText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaRulesTest {
    /**
     * Builds a fixed reference in which only the media type and the encoding vary.
     */
    private fun ref(type: String, encoding: String = "encrypted-media-v1") = MediaAttachmentReferenceFfi(
        listOf("marmot-media://blobs/abc", "https://m/abc"), "00", "11", "v1", "a b.png", type, encoding, 42uL, "4x4", "th",
    )

    @Test
    fun imetaRoundTripsAndSkipsIncompleteTagsAndKinds() {
        val r = ref("image/png")
        // The "e" tag is not an imeta tag and the bare imeta tag with only "m image/png" is
        // incomplete, so only the generated tag parses back to r.
        val tags = listOf(MessageTagFfi(listOf("e", "x")), MessageTagFfi(listOf("imeta", "m image/png")), MediaReferenceParser.imetaTag(r))
        assertEquals(listOf(r), MediaReferenceParser.parseAllImetaTags(tags))
        // "abc" is the final path segment of both urls of the reference.
        assertEquals("abc", r.ciphertextSha256)
        with(MediaReferenceParser) {
            // The image check ignores the case of the media type, and the default encoding counts
            // as encrypted while "plain" does not.
            assertEquals(listOf(true, false, false, true), listOf(isImageMedia(ref("IMAGE/png")), isVideoMedia(r), isAudioMedia(r), isEncryptedMediaKind(r)))
            assertEquals(listOf(true, true, false), listOf(isVideoMedia(ref("video/mp4")), isAudioMedia(ref("audio/ogg")), isEncryptedMediaKind(ref("x/y", "plain"))))
        }
    }

    @Test
    fun shareParsers() {
        val spot = SharedLocation(-33.5, 151.25)
        // Spaces around the formatted text are tolerated.
        assertEquals(spot, parseSharedLocationFromText(" ${formatLocationShareText(spot)} "))
        // Rejected: latitude above 90, longitude below -180, trailing text and leading text.
        listOf("geo:91,0", "geo:0,-180.5", "geo:1,2 here", "where? geo:1,2").forEach { assertNull(parseSharedLocationFromText(it)) }
        val npub = npubFromPubkeyHex("ab".repeat(32))
        assertEquals(SharedUser(npub), parseSharedUserFromText("nostr:$npub\n"))
        // Rejected: an npub without "nostr:", an npub that does not decode, and text before the
        // link; a trailing newline is accepted above.
        listOf(npub, "nostr:npub1qqqq", "see nostr:$npub").forEach { assertNull(parseSharedUserFromText(it)) }
        val card = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL;TYPE=CELL:+1 555\nEMAIL:\nEMAIL:ann@x.org\nEND:VCARD"
        // The empty EMAIL is skipped for the next non-empty one, and the TYPE parameter on TEL is
        // dropped.
        assertEquals(SharedContact("Ann Lee", "+1 555", "ann@x.org"), parseSharedContactFromText(card))
        // Keywords match in lower case too, and a missing phone or email gives null.
        assertEquals(SharedContact("Ann", null, null), parseSharedContactFromText("begin:vcard\nfn:Ann\nend:vcard"))
        // Rejected: no FN, no BEGIN or END, and no END.
        listOf(card.replace("FN:Ann Lee\n", ""), "FN:Ann", "BEGIN:VCARD\nFN:Ann").forEach { assertNull(parseSharedContactFromText(it)) }
        // The bounds themselves, -90 and 180, are accepted.
        assertTrue(parseSharedLocationFromText("geo:-90,180") != null)
    }
}
