/*
 * Renders the cargo scanner screen from state holders owned by the caller, so values survive
 * recomposition and the caller shares them. Codes come from manual entry, the ML Kit scanner or
 * a picked image, and all go through one search helper. A status update posts the code, action
 * and station. On success it clears the cached stats and shipments, then looks the code up again
 * so the screen shows the new status.
 */
package com.obtavio.enterprise

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.json.JSONObject

/** The QR or CODE128 text in a picked image, trimmed; null when the image holds no readable code. */
private fun MainActivity.decodeImageCode(uri: Uri): String? {
    val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text.trim()
    } catch (e: NotFoundException) {
        null
    }
}

@Composable
internal fun MainActivity.ScannerContent(
    scannerLoading: MutableState<Boolean>,
    scannerResult: MutableState<JSONObject?>,
    scannedCode: MutableState<String>,
    selectedStation: MutableState<String>,
    branchLoading: MutableState<Boolean>,
    branchError: MutableState<String?>,
    canUpdateCargo: MutableState<Boolean>,
    updateLoading: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
    selectedAction: MutableState<String>
) {
    // Manual typing, camera scans and picked images all come through here, so lookup, loading and
    // message state are handled the same way for each.
    fun searchScannerCode(code: String) {
        scannerScreenSearchCode(
            scannedCode = scannedCode,
            scannerLoading = scannerLoading,
            scannerResult = scannerResult,
            updateMessage = updateMessage,
            code = code
        )
    }

    // No image picked does nothing; an image with no code gets a toast, as an empty camera scan does.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) decodeImageCode(uri).let { if (it.isNullOrEmpty()) toast("Picha haina code") else searchScannerCode(it) }
    }

    // An update click is ignored unless updating is allowed, none is already running, the code is
    // non-blank and the station matches the selected one. stationConfigured likewise depends only
    // on a station being selected.
    ScannerScreen(
        loading = scannerLoading.value,
        result = scannerResult.value,
        code = scannedCode.value,
        onLookup = { searchScannerCode(it) },
        onCamera = {
            GmsBarcodeScanning.getClient(this@ScannerContent).startScan()
                .addOnSuccessListener { barcode ->
                    val code = (barcode.rawValue ?: "").trim()
                    // A barcode with no raw value trims to empty and gets a toast instead of a
                    // search for an empty code.
                    if (code.isEmpty()) toast("Barcode haina code") else searchScannerCode(code)
                }
                .addOnFailureListener { error ->
                    toast("Scanner haikufunguka: ${error.message}")
                }
        },
        onProfile = { showModernProfile() },
        onNotifications = { showNotifications() },
        onLogout = { confirmLogout() },
        onBack = { dashboardScreen() },
        onImagePick = { imagePicker.launch("image/*") },
        onActionChange = { selectedAction.value = it },
        onStationChange = { },
        station = selectedStation.value,
        stationConfigured = selectedStation.value.isNotBlank(),
        stationLoading = branchLoading.value,
        stationError = branchError.value,
        allowStatusUpdates = canUpdateCargo.value,
        updating = updateLoading.value,
        onUpdateStatus = { code, action, station ->
            if (!canUpdateCargo.value || updateLoading.value || code.isBlank() || selectedStation.value.isBlank() || station != selectedStation.value) return@ScannerScreen
            updateLoading.value = true
            request("/scan/update", "POST", JSONObject().put("barcode", code).put("scan_action", action).put("location", station)) { response ->
                updateLoading.value = false
                // Loading is cleared just above, before branching, so both outcomes re-enable
                // updates. A response without a success field counts as a failure, because
                // optBoolean defaults to false.
                val ok = response.optBoolean("success")
                // The server's message is used when present. The local text is only a fallback
                // when the response has no message.
                updateMessage.value = response.optString("message", if (ok) "Status updated" else "Status update failed")
                if (ok) {
                    // The status change makes the cached dashboard stats and shipment list stale,
                    // so both are dropped to force a reload.
                    cachedDashboardStats = null
                    cachedShipments = null
                    // Looking the code up again replaces the cargo on screen with its updated
                    // status.
                    lookupScannerCode(code) { scannerResult.value = it }
                } else {
                    toast(updateMessage.value ?: "Status update failed")
                }
            }
        },
        updateMessage = updateMessage.value
    )
}
