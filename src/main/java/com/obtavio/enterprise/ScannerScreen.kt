/*
 * Renders the cargo scanner screen as Compose UI. The caller supplies the lookup result, the
 * scanned code, the station details and the permission flags, and receives every user action
 * through callbacks. Local remembered state holds only the chosen action, the menu and dialog
 * flags, and the typed text. A LaunchedEffect turns a failed lookup or a new update message into a
 * feedback dialog. The result panel reads the JSON reply and enables Update Status only when both
 * the caller's flags and the reply's canUpdate allow it, and a status update always passes through
 * a confirm dialog before onUpdateStatus is called.
 */
package com.obtavio.enterprise

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Shared palette for every composable in this file; ScanNavy serves both as the heading text
 * colour and as the camera placeholder background.
 */
private val ScanBlue = Color(0xFF0759BD)
private val ScanNavy = Color(0xFF102344)
private val ScanBg = Color(0xFFF4F7FC)
private val ScanMuted = Color(0xFF7386A5)
private val ScanBorder = Color(0xFFDCE6F4)
/**
 * Pairs of backend value and menu label. The first element is what goes out through onActionChange
 * and onUpdateStatus, and the second is only displayed. "VIEW_ONLY" is the value that keeps Update
 * Status disabled.
 */
private val ActionOptions = listOf(
    "VIEW_ONLY" to "View Info Only",
    "Collected" to "Collected",
    "Received at Warehouse" to "Received at Warehouse",
    "Packed" to "Packed",
    "Loaded" to "Loaded",
    "Departed" to "Departed",
    "In Transit" to "In Transit",
    "Arrived at Destination" to "Arrived at Destination",
    "Dispatched to Destination" to "Dispatched to Destination",
    "Received at Regional Branch" to "Received at Regional Branch",
    "Delivered to Customer" to "Delivered to Customer",
    "Pending" to "Pending",
    "Cancelled" to "Cancelled"
)

/**
 * A null result means no lookup has happened yet, and a result carrying success false is a failed
 * lookup. The code parameter is the code that result belongs to and is kept apart from the text
 * typed in the manual field.
 */
@Composable
fun ScannerScreen(
    loading: Boolean,
    result: JSONObject?,
    code: String,
    onLookup: (String) -> Unit,
    onCamera: () -> Unit,
    onProfile: () -> Unit,
    onNotifications: () -> Unit,
    onLogout: () -> Unit = {},
    onBack: () -> Unit = {},
    onImagePick: () -> Unit = {},
    onActionChange: (String) -> Unit = {},
    onStationChange: (String) -> Unit = {},
    station: String = "",
    stationConfigured: Boolean = false,
    stationLoading: Boolean = false,
    stationError: String? = null,
    allowStatusUpdates: Boolean = false,
    updating: Boolean = false,
    onUpdateStatus: (code: String, action: String, station: String) -> Unit = { _, _, _ -> },
    updateMessage: String? = null
) {
    // Typed text of the manual field. It is only passed to onLookup and never becomes code
    // directly, so the displayed and updated code is whatever the caller passes back.
    var enteredCode by remember { mutableStateOf("") }
    // Starts at VIEW_ONLY on first composition, so updates stay off until a real status is picked.
    // Because this uses remember, the choice resets if the screen leaves composition.
    var selectedAction by remember { mutableStateOf("VIEW_ONLY") }
    var actionExpanded by remember { mutableStateOf(false) }
    // True while the confirmation dialog is shown. The Update Status button sets it, and confirm
    // or cancel clears it.
    var confirmUpdate by remember { mutableStateOf(false) }
    // Feedback dialog state. The effect below writes the title, text and success flag together
    // before it sets this flag.
    var showFeedback by remember { mutableStateOf(false) }
    var feedbackTitle by remember { mutableStateOf("") }
    var feedbackText by remember { mutableStateOf("") }
    var feedbackSuccess by remember { mutableStateOf(false) }

    // Reruns only when result or updateMessage change, so sending the same message string again
    // does not reopen a dismissed dialog. A failed lookup takes priority over an update message.
    LaunchedEffect(result, updateMessage) {
        // A reply counts as failed only when it carries success false. A missing success key
        // defaults to true, so replies without it are treated as found.
        val lookupError = result?.takeIf { !it.optBoolean("success", true) }
        if (lookupError != null) {
            feedbackTitle = "Imeshindikana"
            feedbackText = lookupError.optString("message", "Code haijapatikana")
            feedbackSuccess = false
            showFeedback = true
        } else if (!updateMessage.isNullOrBlank()) {
            // Case-insensitive substring test. A message such as "Status Updated" or "Update
            // successful" gets the success title; "unsuccessful", "not updated" and any other
            // message get the neutral one.
            feedbackTitle = if ((updateMessage.contains("success", true) || updateMessage.contains("updated", true)) && !updateMessage.contains("unsuccessful", true) && !updateMessage.contains("not updated", true)) {
                "Imefanikiwa"
            } else {
                "Taarifa ya Scanner"
            }
            feedbackText = updateMessage
            // The success flag is derived from the chosen title, so the icon, colours and button
            // label always match the title.
            feedbackSuccess = feedbackTitle == "Imefanikiwa"
            showFeedback = true
        }
    }

    // Dismissing only hides the dialog and leaves result and updateMessage untouched, so the
    // dialog stays hidden until one of them changes.
    if (showFeedback) {
        ScannerModernDialog(
            feedbackTitle,
            feedbackText,
            if (feedbackSuccess) "Sawa" else "Funga",
            isSuccess = feedbackSuccess,
            onDismiss = { showFeedback = false }
        )
    }
    // Resolves the selected value to its label. The fallback is reached only if selectedAction
    // holds a value that is absent from ActionOptions.
    val selectedActionLabel = ActionOptions.firstOrNull { it.first == selectedAction }?.second ?: "View Info Only"

    if (confirmUpdate) {
        // Shows the caller's code and station rather than the typed text. While updating, both
        // buttons are disabled and outside taps are ignored. On confirm, the dialog closes first,
        // and then the station is trimmed and reported.
        ScannerModernDialog(
            "Thibitisha Status Update",
            "Code: $code\nNew status: $selectedActionLabel\nStation: $station\n\nBadilisha status ya cargo hii?",
            if (updating) "Inasubiri..." else "Thibitisha",
            "Ghairi",
            isSuccess = true,
            enabled = !updating,
            onDismiss = { if (!updating) confirmUpdate = false },
            onConfirm = {
                confirmUpdate = false
                onUpdateStatus(code, selectedAction, station.trim())
            }
        )
    }

    // The header stays fixed, and only the inner column scrolls.
    Column(Modifier.fillMaxSize().background(ScanBg)) {
        CargoHeader(
            "Cargo Scanner",
            "Acme Freight Ltd",
            onBack,
            onProfile,
            onNotifications,
            onLogout,
            "Scan & Track Cargo",
            "QR • CODE128 • Box tracking",
            null
        )
        // The negative y offset draws the panels slightly up over the header's lower edge without
        // changing the space the column measures.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp)
                .offset(y = (-12).dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
        ScanPanel {
            ScanTitle("⚙  Scanner Settings")
            Spacer(Modifier.height(14.dp))
            Text("Select Box / Shipment Status", color = ScanNavy, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The Box anchors the DropdownMenu to the button, so the menu opens at the button.
            Box {
                OutlinedButton(
                    onClick = { actionExpanded = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ScanNavy)
                ) {
                    Text("$selectedActionLabel  ▾", maxLines = 2)
                }
                DropdownMenu(expanded = actionExpanded, onDismissRequest = { actionExpanded = false }) {
                    // Choosing an item updates local state and notifies the caller in the same
                    // click, then closes the menu.
                    ActionOptions.forEach { (value, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                selectedAction = value
                                onActionChange(value)
                                actionExpanded = false
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Active: $selectedActionLabel", color = ScanBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            Text("Scanning Station", color = ScanNavy, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // The field is disabled as well as read-only, so it never takes focus. While the
            // branch loads it shows a loading text instead of the station.
            OutlinedTextField(
                // Read-only: the station comes from the logged-in user's branch.
                value = if (stationLoading) "Inasoma branch..." else station,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                readOnly = true,
                placeholder = { Text("Branch") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(10.dp))
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFEAF3FF)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("✓  ", color = ScanBlue)
                    Column {
                        Text(
                            if (stationConfigured) "Branch profile: $station" else "Branch profile station:",
                            color = ScanNavy,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp
                        )
                        if (!stationConfigured) Text("User branch haijaunganishwa" , color = ScanMuted, fontSize = 12.sp)
                    }
                }
            }
            // Because && binds tighter than ||, the warning shows in two cases: when loading
            // finished without a station, or whenever updates are not allowed, even with a
            // configured station. In both cases stationError, when present, replaces the default
            // text.
            if (!stationConfigured && !stationLoading || !allowStatusUpdates) {
                Spacer(Modifier.height(10.dp))
                Text(
                    stationError ?: "Status updates disabled. You can search and view cargo information.",
                    color = Color(0xFFBD3434),
                    fontSize = 12.sp
                )
            }
        }

        ScanPanel {
            ScanTitle("▣  Camera Scanner")
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier.fillMaxWidth().height(185.dp).background(ScanNavy, RoundedCornerShape(15.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text("QR / CODE128 CAMERA", color = Color(0xFFB8CDEB), fontSize = 15.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The camera button is disabled during a lookup, so a scan cannot start a second
                // lookup while one is pending.
                Button(
                    onClick = onCamera,
                    enabled = !loading,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = ScanBlue),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("⌖  Scan Barcode") }
                // Reads only in the two weighted halves of the row, so each button takes an equal
                // share of the width.
                OutlinedButton(onClick = onCamera, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("▣  Scan QR") }
            }
            Spacer(Modifier.height(12.dp))
            Text("Scan from image (QR / CODE128)", color = ScanNavy, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onImagePick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("▧  Upload Image for Scan") }
            Spacer(Modifier.height(8.dp))
            Text("Camera opens the native barcode scanner. Image scanning requires a gallery decoder.", color = ScanMuted, fontSize = 12.sp)
        }

        ScanPanel {
            ScanTitle("⌨  Manual Code Entry")
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(enteredCode, { enteredCode = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Box / shipment code") }, shape = RoundedCornerShape(12.dp), singleLine = true)
            Spacer(Modifier.height(12.dp))
            // Only trimmed text is sent, and the button is disabled for blank input. An entry of
            // only spaces never reaches onLookup, and " BX1 " is sent as "BX1".
            Button(onClick = { onLookup(enteredCode.trim()) }, enabled = !loading && enteredCode.isNotBlank(), modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = ScanBlue)) { Text("⌕  Fetch Shipment Data") }
            if (loading) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // Shown only after loading has finished with no station, so the hint does not flash
            // while the branch is still being read.
            if (!stationConfigured && !stationLoading) {
                Spacer(Modifier.height(12.dp))
                Text(
                    stationError ?: "User branch haijaunganishwa. Unaweza kutafuta cargo, lakini status updates zimezuiwa.",
                    color = Color(0xFFCF3030),
                    fontSize = 13.sp
                )
            }
        }

        ScanPanel {
            ScanTitle("▤  Verification Info & Cargo Status")
            Spacer(Modifier.height(12.dp))
            // With a failed reply, this panel shows only a short hint, because the reply's message
            // already appears in the feedback dialog.
            if (result == null) {
                Text("Scanner is Ready", color = ScanNavy, fontWeight = FontWeight.Bold)
                Text("Chagua status kisha scan QR, CODE128 au andika code.", color = ScanMuted)
            } else {
                // Fields are read from a nested "data" object when one is present and from the top
                // level otherwise, so both reply shapes display the same way.
                val data = result.optJSONObject("data") ?: result
                if (!result.optBoolean("success", true)) {
                    Text("Taarifa haijapatikana. Angalia ujumbe kwenye dirisha.", color = ScanMuted)
                } else {
                    ScanInfo("Code", code)
                    ScanInfo("Shipment Number", data.optString("shipment_no", "-"))
                    ScanInfo("Tracking Number", data.optString("tracking_no", "-"))
                    ScanInfo("Receiver", data.optString("receiver_name", "-"))
                    ScanInfo("Route", data.optString("origin", "-") + " → " + data.optString("destination", "-\u200B"))
                    ScanInfo("Cargo Status", data.optString("status", "-"))
                    // Uses balance_due first, then balance, then "-".
                    ScanInfo("Balance Due", data.optString("balance_due", data.optString("balance", "-")))
                    Spacer(Modifier.height(10.dp))
                    // Nested fallback: data's canUpdate wins, then the top-level one, then true.
                    // For example, {"canUpdate":false,"data":{}} gives false from the outer key,
                    // while the same reply with data {"canUpdate":true} gives true.
                    val backendSaysCanUpdate = data.optBoolean("canUpdate", result.optBoolean("canUpdate", true))
                    // All six conditions must hold. For example, with a configured station,
                    // updates allowed, action "Packed", code "BX1" and no canUpdate key, the
                    // result is true. Loading and updating are checked separately on the button
                    // itself.
                    val canUpdateNow = allowStatusUpdates && stationConfigured && !stationLoading && selectedAction != "VIEW_ONLY" && code.isNotBlank() && backendSaysCanUpdate
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { confirmUpdate = true },
                        enabled = canUpdateNow && !loading && !updating,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ScanBlue)
                    ) { if (updating) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White); Spacer(Modifier.width(8.dp)) }; Text(if (updating) "Inaupdate..." else "Update Status ✓") }
                    if (!canUpdateNow) {
                        // Shows the first failing condition in this order. With the branch still
                        // loading and VIEW_ONLY selected, the user sees only the loading reason.
                        val reason = when {
                            stationLoading -> "Inasoma branch ya user aliye-login..."
                            !stationConfigured -> "Branch haijathibitishwa. Wasiliana na administrator."
                            !allowStatusUpdates -> "Huna ruhusa ya kubadilisha status."
                            selectedAction == "VIEW_ONLY" -> "Chagua status kwenye dropdown ili kuwasha Update Status."
                            code.isBlank() -> "Scan au tafuta code ya box kwanza."
                            !backendSaysCanUpdate -> "Shipment hii ina boxes nyingi. Scan barcode ya box moja moja ili kubadilisha status."
                            else -> "Status update haipatikani kwa sasa."
                        }
                        Text(reason, color = Color(0xFFBD3434), fontSize = 12.sp)
                    }
                }
            }
        }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Wraps each section in a white rounded card. The content runs inside a full-width padded Column,
 * so callers can use ColumnScope modifiers such as weight.
 */
@Composable
private fun ScanPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(26.dp), color = Color.White, border = BorderStroke(1.dp, ScanBorder), shadowElevation = 9.dp) {
        Column(Modifier.fillMaxWidth().padding(18.dp), content = content)
    }
}
/**
 * Heading style shared by every panel title.
 */
@Composable private fun ScanTitle(text: String) = Text(text, color = ScanNavy, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
/**
 * Label and value share the row in a 1 to 1.3 weight ratio, so a long value wraps within roughly
 * the right 57 percent instead of squeezing the label. A divider follows every row, including the
 * last one.
 */
@Composable private fun ScanInfo(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = ScanMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = ScanNavy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.weight(1.3f))
    }
    HorizontalDivider(color = ScanBorder)
}

/**
 * onConfirm defaults to onDismiss, so a single-button feedback dialog closes from its only button.
 * The dismiss button appears only when negative is given. enabled applies to both buttons but not
 * to outside taps, which still call onDismiss.
 */
@Composable
private fun ScannerModernDialog(
    title: String,
    message: String,
    positive: String,
    negative: String? = null,
    isSuccess: Boolean = false,
    enabled: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit = onDismiss
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm, enabled = enabled, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = ScanBlue)) { Text(positive, fontWeight = FontWeight.Bold) } },
        dismissButton = { if (negative != null) TextButton(onClick = onDismiss, enabled = enabled) { Text(negative) } },
        icon = {
            Surface(color = if (isSuccess) Color(0xFFE8F6EE) else Color(0xFFFFF0EE), shape = RoundedCornerShape(20.dp)) {
                // The icon glyph and colours depend only on isSuccess. The confirm dialog passes
                // true, so it always shows the check mark.
                Text(if (isSuccess) "✓" else "⚠", modifier = Modifier.padding(12.dp), color = if (isSuccess) Color(0xFF087F5B) else Color(0xFFB45309), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            }
        },
        title = { Text(title, color = ScanNavy, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center) },
        text = { Text(message, color = ScanMuted, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 23.sp) },
        containerColor = Color.White,
        shape = RoundedCornerShape(24.dp)
    )
}
