/*
 * Drives the scanner screen. Typed, camera and image-picker codes are looked up against the portal
 * and the result card is checked field by field. Status updates are tried with and without rights,
 * and by whole shipment versus a single box. The camera's result is set through the obtavio.scan
 * system property, and the picker is answered through Robolectric's activity shadow. Failures are
 * read from Toasts via ShadowToast or from the screen's own message text.
 */
package com.obtavio.enterprise

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = TALL)
class ScannerTest : AppTest() {
    /**
     * The awaited line depends on the account: the default user has a branch profile, while any
     * other user is expected to see the branch warning. Either line shows that the screen has
     * loaded.
     */
    private fun openScanner(user: String = "amina", password: String = "cargo123") {
        loginToDashboard(user, password)
        rule.onNodeWithText("Track Shipment").performClick()
        waitFor(if (user == "amina") "Branch profile: Muscat" else "User branch haijaunganishwa")
    }

    private fun lookup(code: String) {
        // Replaces the text in the only enabled text field, so a second lookup overwrites the
        // first code instead of appending to it.
        rule.onNode(hasSetTextAction() and isEnabled()).performTextReplacement(code)
        rule.onNodeWithText("⌕  Fetch Shipment Data").performClick()
    }

    /**
     * onAllNodes with isNotEmpty accepts the value appearing in several places, where onNode would
     * fail on duplicates. It waits up to 10 s for the lookup to land.
     */
    private fun shows(label: String, value: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(value) and hasAnySibling(hasText(label))).fetchSemanticsNodes().isNotEmpty() }

    private fun choose(action: String) {
        // Opens the action dropdown by its default label, which must still read View Info Only
        // when this is called, and then picks the entry.
        rule.onNodeWithText("View Info Only  ▾").performScrollTo().performClick()
        rule.onNodeWithText(action).performClick()
    }

    /**
     * A getter, so each use looks up the button again and scrolls to it.
     */
    private val update get() = rule.onNodeWithText("Update Status ✓").performScrollTo()

    @Test
    fun typedTrackingNumberShowsTheShipment() {
        openScanner()
        lookup("TRK1003")
        shows("Shipment Number", "SC-1003")
        shows("Receiver", "Neema Paul")
        shows("Route", "Muscat → Dar es Salaam")
        shows("Cargo Status", "Pending")
        shows("Balance Due", "85.5")
    }

    @Test
    fun unknownCodeShowsPortalMessage() {
        openScanner()
        lookup("NOPE-42")
        waitFor("Imeshindikana")
        rule.onNodeWithText("Code haijapatikana").assertExists()
    }

    @Test
    fun branchUserUpdatesStatus() {
        openScanner()
        lookup("TRK1003")
        shows("Cargo Status", "Pending")
        choose("Packed")
        update.performClick()
        rule.onNodeWithText("Thibitisha").performClick()
        waitFor("Imefanikiwa")
        rule.onNodeWithText("Status updated to Packed").assertExists()
        shows("Cargo Status", "Packed")
        // The status is read from the portal's own shipment, under its lock, to prove the update
        // reached the server and not only the screen.
        assertEquals("Packed", synchronized(portal) { portal.shipments.first { it.getInt("id") == 3 }.getString("status") })
        // A successful update must clear both dashboard caches.
        assertNull(rule.activity.cachedDashboardStats)
        assertNull(rule.activity.cachedShipments)
    }

    @Test
    fun userWithoutBranchOrPermissionCannotUpdate() {
        openScanner("khalid", "view123")
        lookup("TRK1003")
        shows("Cargo Status", "Pending")
        choose("Packed")
        // For this account the update button stays disabled, and the branch message is shown
        // instead.
        update.assertIsNotEnabled()
        rule.onNodeWithText("Branch haijathibitishwa. Wasiliana na administrator.").assertExists()
    }

    @Test
    fun manyBoxShipmentNeedsABoxCode() {
        openScanner()
        // Looking up by shipment number gives the whole multi-box shipment, which cannot be
        // updated. A box code, the tracking number with a -2 suffix, then enables the button.
        lookup("SC-1002")
        shows("Shipment Number", "SC-1002")
        choose("Packed")
        update.assertIsNotEnabled()
        rule.onNodeWithText("Shipment hii ina boxes nyingi", substring = true).assertExists()
        lookup("TRK1002-2")
        shows("Code", "TRK1002-2")
        update.assertIsEnabled()
    }

    @Test
    fun failedUpdateMessageIsNoSuccess() {
        for (message in listOf("Update unsuccessful", "Status not updated")) {
            rule.runOnUiThread {
                // Renders ScannerScreen directly with a given updateMessage, without the portal.
                // The view is replaced on each pass, so each message is checked on a fresh screen.
                rule.activity.setContentView(ComposeView(rule.activity).apply { setContent { ScannerScreen(false, null, "", {}, {}, {}, {}, updateMessage = message) } })
            }
            waitFor(message)
            rule.onNodeWithText("Taarifa ya Scanner").assertExists()
        }
    }

    @Test
    fun cameraLooksUpWhatItSees() {
        openScanner()
        // The code set here is what the next camera scan yields, so it is set before each button
        // press.
        System.setProperty("obtavio.scan", "TRK1005")
        rule.onNodeWithText("⌖  Scan Barcode").performScrollTo().performClick()
        shows("Receiver", "Asha Mussa")
        System.setProperty("obtavio.scan", "TRK1003")
        rule.onNodeWithText("▣  Scan QR").performClick()
        shows("Receiver", "Neema Paul")

        // A blank scanned code must give a toast instead of a lookup.
        System.setProperty("obtavio.scan", " ")
        rule.onNodeWithText("⌖  Scan Barcode").performClick()
        rule.waitForIdle()
        assertEquals("Barcode haina code", ShadowToast.getTextOfLatestToast())

        // With no code set, opening the scanner fails, and the toast carries that failure's text
        // after a fixed prefix.
        System.clearProperty("obtavio.scan")
        rule.onNodeWithText("⌖  Scan Barcode").performClick()
        rule.waitForIdle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Scanner haikufunguka: "))
    }

    /** A PNG file holding this code as a QR code, or a blank one for null. */
    private fun png(code: String?): Uri {
        // The bitmap starts all white, so cells the matrix leaves unset stay white. When code is
        // null, every pixel stays white. The 240×240 QR matrix maps one-to-one onto the bitmap's
        // pixels.
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val matrix = code?.let { MultiFormatWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
        for (x in 0 until 240) for (y in 0 until 240) if (matrix?.get(x, y) == true) bitmap.setPixel(x, y, Color.BLACK)
        val file = File.createTempFile("scan", ".png", rule.activity.cacheDir)
        // The quality value 100 is ignored for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Presses Upload Image for Scan and answers the image picker as the system would. */
    private fun pick(resultCode: Int, image: Uri?) {
        rule.onNodeWithText("▧  Upload Image for Scan").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // Hands the picker intent that the app started back to it with the given result code and
        // image URI, as after the user picks or cancels. A null image gives an intent without
        // data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, resultCode, Intent().setData(image))
        rule.waitForIdle()
    }

    @Test
    fun uploadedImageIsDecodedAndLookedUp() {
        openScanner()
        pick(Activity.RESULT_OK, png("TRK1004"))
        shows("Receiver", "Yusuf Ali")

        pick(Activity.RESULT_CANCELED, null)
        // A cancelled pick must stay silent; no toast has been shown at any point in this test so
        // far.
        assertEquals(0, ShadowToast.shownToastCount())
        pick(Activity.RESULT_OK, png(null))
        assertEquals("Picha haina code", ShadowToast.getTextOfLatestToast())
    }
}
