/*
 * Connects the scanner screen's callbacks to activity operations and to state holders passed in by
 * the caller. The class holds no state of its own; it reads and writes only those shared holders.
 * Because invoke reads their values during composition, the screen recomposes whenever another
 * part of the app changes them. A code can come from typed search or from the Google code scanner,
 * and both paths go through the same activity search call. A status update sends barcode, action
 * and location to "/scan/update", then clears activity caches and looks the code up again if the
 * update succeeds.
 */
package com.obtavio.enterprise

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject

/**
 * Each constructor parameter is shared with the caller, so a write here, such as a new result or
 * update message, is also visible to whoever created these holders.
 */
class ScannerScreenContent(private val scannerLoading: MutableState<Boolean>, private val scannerResult: MutableState<JSONObject>, private val scannedCode: MutableState<String>, private val selectedStation: MutableState<String>, private val updateLoading: MutableState<Boolean>, private val updateMessage: MutableState<String>, private val activity: MainActivity, private val selectedAction: MutableState<String>) {
    /**
     * Must run inside composition; only the values read below trigger recomposition of this
     * screen.
     */
    @Composable
    fun invoke() {

                // canUpdate is false for a blank station, so "" or "  " disables updates;
                // showStatusUpdate is fixed at true.
                ScannerScreen(
                    loading = scannerLoading.value,
                    result = scannerResult.value,
                    lastScanCode = scannedCode.value,
                    onSearchCode = { code ->
                        activity.scannerScreenSearchCode(scannedCode, scannerLoading, scannerResult, updateMessage, code)
                    },
                    onScan = {
                        GmsBarcodeScanning.getClient(activity).startScan()
                            .addOnSuccessListener { barcode ->
                                val code = barcode.rawValue.orEmpty().trim()
                                // A null raw value becomes empty, so blank or unreadable barcodes
                                // toast instead of searching.
                                if (code.isEmpty()) activity.toast("Barcode haina code") else {
                                    // The code is trimmed first, so " ABC123 " is searched as
                                    // "ABC123". The same holders as typed search are passed, so
                                    // both paths fill the same result and last-code fields.
                                    activity.scannerScreenSearchCode(scannedCode, scannerLoading, scannerResult, updateMessage, code)
                                }
                            }
                            .addOnFailureListener { activity.toast("Scanner haikufunguka: ${it.message}") }
                    },
                    onProfile = { activity.showModernProfile() },
                    onNotifications = { activity.showNotifications() },
                    onLogout = { activity.confirmLogout() },
                    onDashboard = { activity.dashboardScreen() },
                    onActionSelected = { selectedAction.value = it },
                    onStationSelected = { selectedStation.value = it },
                    canUpdate = selectedStation.value.isNotBlank(),
                    showStatusUpdate = true,
                    updateSaving = updateLoading.value,
                    onUpdateStatus = { code, action, station ->
                        if (!updateLoading.value && code.isNotBlank() && station.isNotBlank()) {
                            // Set before the request so repeated taps fail the guard above until
                            // the response arrives.
                            updateLoading.value = true
                            // Inside the callback, updateLoading is cleared before the outcome is
                            // checked, so a success or a failure response re-enables further
                            // updates.
                            activity.request(
                                "/scan/update",
                                "POST",
                                JSONObject().put("barcode", code).put("scan_action", action).put("location", station)
                            ) { res ->
                                updateLoading.value = false
                                // A response without "success" counts as failure.
                                val ok = res.optBoolean("success", false)
                                // The server message wins; the fallback text depends on the
                                // outcome.
                                updateMessage.value = res.optString("message", if (ok) "Status updated" else "Status update failed")
                                if (ok) {
                                    // The status change makes cached dashboard stats and shipments
                                    // stale, so both are dropped to force a refetch.
                                    activity.cachedDashboardStats = null
                                    // Both caches are cleared before the new lookup starts, so any
                                    // later read goes back to the server.
                                    activity.cachedShipments = null
                                    // Looks the code up again so the shown result reflects the new
                                    // status.
                                    activity.lookupScannerCode(code) { updatedResult ->
                                        scannerResult.value = updatedResult
                                    }
                                } else {
                                    // The toast shows the same text just stored in updateMessage,
                                    // which the screen also displays.
                                    activity.toast(updateMessage.value ?: "Status update failed")
                                }
                            }
                        }
                    },
                    updateMessage = updateMessage.value
                )
            
    }
}
