/*
 * Robolectric UI tests of attachments in a DM with Bob. Picks serves the picked files: each uri
 * carries its name and type. pick fakes the picker's result through Robolectric shadows. sent
 * waits for the bubble and for every sign of sending to clear. opens catches the view intent a tap
 * starts. The tests cover a first DM message held pending, then downloaded and cached on Bob's
 * side. They also cover file and voice bubbles, an upload that fails while marmot is offline and
 * is then retried, and location and profile links.
 */
package dev.ipf.whitenoise.android.media

import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.ProgressBarRangeInfo.Companion.Indeterminate
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.AppTest
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Names and types content://picks/<name>?t=<type>, as a picker's document provider. */
class Picks : ContentProvider() {
    override fun onCreate() = true
    /**
     * The MIME type comes from the t query parameter, so each pick sets its own.
     */
    override fun getType(uri: Uri) = uri.getQueryParameter("t")
    /**
     * Every query returns one row holding only the display name, the uri's last path segment,
     * whatever projection is asked for.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Inserts, updates and deletes change nothing.
     */
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

class MediaTest : AppTest() {
    /**
     * A real 4×4 PNG for image picks; other picks default to three arbitrary bytes.
     */
    private val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Searches the unmerged tree, so descriptions inside merged nodes are found too.
     */
    private fun has(description: String) =
        rule.onAllNodesWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * FileProvider keeps its path strategies in a static map that outlives each test's activity;
     * clearing it by reflection makes each test build them again.
     */
    @Before
    fun providers() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Registers Picks under "picks", the authority of the uris that pick builds.
        Robolectric.setupContentProvider(Picks::class.java, "picks")
    }

    private fun open(vararg texts: String) {
        dmFromBob("hi", *texts)
        click("Bob")
    }

    /**
     * Registers the bytes as the uri's stream, opens the attach menu and answers the started
     * picker activity with RESULT_OK and the uri as data.
     */
    private fun pick(name: String, type: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) {
        val uri = Uri.parse("content://picks/$name?t=$type")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        clickIcon("Attach")
        click("Photo or file")
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(uri))
    }

    /**
     * Sending shows as a "Sending" description or as any indeterminate progress bar.
     */
    private fun busy() = has("Sending") || rule.onAllNodes(hasProgressBarRangeInfo(Indeterminate), true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 5 s for the named bubble by description or text, then up to 5 s more for every
     * busy sign to go.
     */
    private fun sent(name: String) {
        rule.waitUntil(5_000) { has(name) || shows(name) }
        rule.waitUntil(5_000) { !busy() }
    }

    /**
     * Clears earlier started activities first, so the returned intent is the one the tap caused;
     * it must be ACTION_VIEW.
     */
    private fun opens(tap: () -> Unit): Intent {
        shadowOf(rule.activity.application).clearNextStartedActivities()
        tap()
        until { shadowOf(rule.activity.application).peekNextStartedActivity() != null }
        return shadowOf(rule.activity.application).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    @Test
    fun imageAsFirstDmMessagePendingThenUploadedAndBobDownloadsAndCaches() {
        waitFor("No chats yet")
        // Bob's npub typed on the empty list opens his profile and a new DM, so the image is its
        // first message.
        rule.onNode(hasSetTextAction()).performTextInput(bob.npub)
        click("Open profile")
        click("Message")
        // Holding Marmot's private lock, read by reflection, stalls its calls, so the pending
        // bubble with a busy sign can be seen before the upload runs.
        val lock = Marmot::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(marmot)!!
        synchronized(lock) {
            pick("pic.png", "image/png", png)
            rule.waitUntil(5_000) { has("pic.png") && busy() }
        }
        sent("pic.png")
        // Emptying the media cache makes the image reach the cache again only through Bob's
        // download.
        File(rule.activity.cacheDir, "media").deleteRecursively()
        // After the switch to Bob, "Alice" opens his DM with her.
        rule.runOnUiThread { appState.setActiveAccount("Bob") }
        click("Alice")
        // The cache must hold exactly the image's byte count.
        until { appState.diskMediaCache.sizeBytes == png.size.toLong() }
        // The image still opens while offline.
        marmot.online = false
        assertEquals("image/png", opens { clickIcon("pic.png") }.type)
    }

    @Test
    fun pdfIsAFileBubbleAndAudioAVoiceBubbleBothOpen() {
        open()
        pick("doc.pdf", "application/pdf")
        sent("doc.pdf")
        assertEquals("application/pdf", opens { click("doc.pdf") }.type)
        pick("memo.ogg", "audio/ogg")
        // Audio appears as "Voice message", not under its file name.
        sent("Voice message")
        assertEquals("audio/ogg", opens { click("Voice message") }.type)
    }

    @Test
    fun refusedUploadFailsWithRetryThatSends() {
        open()
        // Offline, the upload fails and leaves "Not sent" with a Retry action.
        marmot.online = false
        pick("pic.png", "image/png", png)
        rule.waitUntil(5_000) { has("Not sent") && has("Retry") }
        // Back online, Retry sends and the Retry action goes away.
        marmot.online = true
        clickIcon("Retry")
        sent("pic.png")
        rule.waitUntil(5_000) { !has("Retry") }
    }

    @Test
    fun locationOpensMapsAndSharedUserOpensProfile() {
        open("geo:48.8584,2.2945", "nostr:${alice.npub}")
        // The coordinates are shown with six decimals.
        waitFor("48.858400, 2.294500")
        assertEquals("maps.google.com", opens { click("Open in maps") }.data!!.host)
        click("View profile")
        waitFor(alice.npub)
    }
}
