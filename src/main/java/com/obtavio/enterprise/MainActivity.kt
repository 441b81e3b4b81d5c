/*
 * The app's one activity. Each screen (login, dashboard, shipments, the create-shipment wizard, the
 * scanner and payments) replaces the content view; profile, notifications, confirmations and
 * notices are dialogs. Portal calls go through ApiClient, and a 401 opens the login screen again.
 * The cached stats and shipments are kept until something that changes them drops them.
 */
package com.obtavio.enterprise

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    var cachedShipments: JSONArray? = null
    var cachedDashboardStats: JSONObject? = null
    // The logged-in user's name; null until the login answer or GET /me gives it.
    private var username: String? = null
    // False after a dashboard load failed, until onRefresh tries again.
    private var connected = true
    // Dashboard loads still running; the dashboard is shown again once all have answered.
    private var pending = 0
    // The screen on show, so an answer that arrives late does not replace another screen.
    private var screen = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.initialize(this)
        ApiClient.onSessionExpired = { loginScreen() }
        if (ApiClient.hasSavedSession()) dashboardScreen() else loginScreen()
    }

    private fun show(name: String, content: @Composable () -> Unit) {
        screen = name
        setContentView(ComposeView(this).apply { setContent(content) })
    }

    private fun loginScreen() {
        cachedShipments = null
        cachedDashboardStats = null
        username = null
        connected = true
        show("login") { LoginContent() }
    }

    @Composable
    private fun LoginContent() {
        var user by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var rememberMe by remember { mutableStateOf(false) }
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf("") }
        Column(
            Modifier.fillMaxSize().background(Color(0xFFF4F7FC)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text("Safari Cargo Enterprise", color = DashboardScreen.navy, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text("Staff sign-in", color = DashboardScreen.muted, fontWeight = FontWeight.Bold)
            OutlinedTextField(user, { user = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                password, { password = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            Row(Modifier.toggleable(rememberMe) { rememberMe = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(rememberMe, null)
                Text("Remember me", color = DashboardScreen.navy, modifier = Modifier.padding(start = 8.dp))
            }
            if (error.isNotBlank()) Text(error, color = Color(0xFFBD3434))
            Button(
                onClick = {
                    busy = true
                    error = ""
                    request("/login", "POST", JSONObject().put("username", user.trim()).put("password", password)) { response ->
                        busy = false
                        if (response.optBoolean("success")) {
                            if (rememberMe) ApiClient.markSessionSaved() else ApiClient.markSessionTemporary()
                            username = response.optJSONObject("data")?.optJSONObject("user")?.optString("name")
                            dashboardScreen()
                        } else {
                            error = response.optString("message", "Login failed")
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DashboardScreen.blue)
            ) { Text(if (busy) "Please wait..." else "Login") }
        }
    }

    fun dashboardScreen() {
        screen = "dashboard"
        setContentView(
            DashboardScreen.create(
                this, username.orEmpty(), cachedDashboardStats, cachedShipments, connected,
                onShipments = { shipmentsScreen() },
                onScan = { scannerScreen() },
                onRefresh = {
                    connected = true
                    dashboardScreen()
                },
                onPayments = { show("payments") { PaymentsContent() } },
                onLogout = { confirmLogout() },
                onProfile = { showModernProfile() },
                onNotifications = { showNotifications() }
            )
        )
        if (!connected || pending > 0) return
        if (username == null) loadDashboard("/me") { username = it.optJSONObject("data")?.optString("name").orEmpty() }
        if (cachedDashboardStats == null) loadDashboard("/dashboard/stats") { cachedDashboardStats = it.optJSONObject("data") ?: JSONObject() }
        if (cachedShipments == null) loadDashboard("/shipments") { cachedShipments = it.optJSONArray("data") ?: JSONArray() }
    }

    private fun loadDashboard(path: String, store: (JSONObject) -> Unit) {
        pending += 1
        request(path) { response ->
            pending -= 1
            if (response.optBoolean("success")) store(response) else connected = false
            if (pending == 0 && screen == "dashboard") dashboardScreen()
        }
    }

    fun shipmentsScreen() {
        show("shipments") { ShipmentsContent(cachedShipments) }
        if (cachedShipments == null) {
            request("/shipments") { response ->
                if (response.optBoolean("success")) {
                    cachedShipments = response.optJSONArray("data") ?: JSONArray()
                    if (screen == "shipments") shipmentsScreen()
                } else {
                    toast(response.optString("message", "Shipments hazikupatikana"))
                }
            }
        }
    }

    @Composable
    private fun ShipmentsContent(shipments: JSONArray?) {
        Column(Modifier.fillMaxSize().background(Color(0xFFF4F7FC)).verticalScroll(rememberScrollState())) {
            CargoHeader(
                "Shipments", "Safari Cargo Enterprise",
                { dashboardScreen() }, { showModernProfile() }, { showNotifications() }, { confirmLogout() },
                "Shipments", "All cargo shipments", shipments?.length()?.toString(), "Total"
            )
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = { show("wizard") { ShipmentWizardContent() } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = DashboardScreen.blue)
                ) { Text("+ Create Shipment") }
                if (shipments == null) {
                    Text("Inapakia shipments...", color = DashboardScreen.muted)
                } else if (shipments.length() == 0) {
                    Text("Hakuna shipments bado", color = DashboardScreen.muted)
                }
                for (i in 0 until (shipments?.length() ?: 0)) {
                    val item = shipments?.optJSONObject(i) ?: continue
                    val code = item.optString("tracking_no").ifBlank { item.optString("shipment_no", "-") }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        ShipmentCardContent(item.optString("status", "-"), code, item.optString("receiver_name", "-")).invoke(this)
                    }
                }
            }
        }
    }

    private fun scannerScreen() {
        val scannerLoading = mutableStateOf(false)
        val scannerResult = mutableStateOf<JSONObject?>(null)
        val scannedCode = mutableStateOf("")
        val selectedStation = mutableStateOf("")
        val branchLoading = mutableStateOf(true)
        val branchError = mutableStateOf<String?>(null)
        val canUpdateCargo = mutableStateOf(false)
        val updateLoading = mutableStateOf(false)
        val updateMessage = mutableStateOf<String?>(null)
        val selectedAction = mutableStateOf("VIEW_ONLY")
        show("scanner") {
            ScannerContent(
                scannerLoading, scannerResult, scannedCode, selectedStation, branchLoading, branchError,
                canUpdateCargo, updateLoading, updateMessage, selectedAction
            )
        }
        // The station is the logged-in user's branch, and the permission comes with it.
        request("/me") { response ->
            branchLoading.value = false
            val me = response.optJSONObject("data")
            if (response.optBoolean("success") && me != null) {
                selectedStation.value = me.optString("branch")
                canUpdateCargo.value = me.optBoolean("can_update_status")
            } else {
                branchError.value = response.optString("message", "Branch haikupatikana")
            }
        }
    }

    fun lookupScannerCode(code: String, callback: (JSONObject) -> Unit) {
        request("/scan/lookup?code=" + URLEncoder.encode(code, "UTF-8"), callback = callback)
    }

    fun scannerScreenSearchCode(
        scannedCode: MutableState<String>,
        scannerLoading: MutableState<Boolean>,
        scannerResult: MutableState<JSONObject?>,
        updateMessage: MutableState<String?>,
        code: String
    ) {
        scannedCode.value = code
        scannerLoading.value = true
        updateMessage.value = null
        lookupScannerCode(code) { response ->
            scannerLoading.value = false
            scannerResult.value = response
        }
    }

    /**
     * ApiClient.request with a transport error turned into a failure answer carrying its message.
     */
    fun request(path: String, method: String = "GET", payload: JSONObject? = null, callback: (JSONObject) -> Unit) {
        ApiClient.request(path, method, payload) { response, error ->
            callback(response ?: JSONObject().put("success", false).put("message", error ?: "Network error"))
        }
    }

    fun showModernProfile() {
        ApiClient.getProfile { response, error ->
            val me = response?.optJSONObject("data")
            if (response?.optBoolean("success") == true && me != null) {
                val fields = listOf("Name" to "name", "Username" to "username", "Email" to "email", "Role" to "role", "Branch" to "branch")
                showInfo("Profile", fields.joinToString("\n") { (label, key) -> "$label: ${me.optString(key).ifBlank { "-" }}" })
            } else {
                showInfo("Profile", response?.optString("message", null) ?: error ?: "Network error")
            }
        }
    }

    fun showNotifications() {
        ApiClient.getNotifications { response, error ->
            val list = response?.optJSONArray("data")
            if (response?.optBoolean("success") == true && list != null) {
                val items = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                showInfo(
                    "Notifications",
                    if (items.isEmpty()) "Hakuna notifications" else items.joinToString("\n\n") {
                        "${it.optString("title")}\n${it.optString("message")}\n${it.optString("created_at")}"
                    }
                )
            } else {
                showInfo("Notifications", response?.optString("message", null) ?: error ?: "Network error")
            }
        }
    }

    fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("Logout")
            .setMessage("Una uhakika unataka kutoka?")
            .setPositiveButton("Logout") { _, _ ->
                ApiClient.logoutAsync()
                loginScreen()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun showInfo(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
