/*
 * Shows a scrollable payments workspace with a header, four summary totals, a search field, two
 * filter rows, one card per shipment, and dialogs for recording a payment or viewing a shipment's
 * payment history. All data comes from ApiClient.request callbacks that write into remembered
 * state, and each of those writes recomposes the screen. reload fetches the filtered shipment list
 * and the summary. It runs when mode or status changes, on the keyboard search action, and after a
 * payment saves. The payment dialog shows while create is true or details holds a shipment, and
 * the history dialog shows while history is non-null and fills from its own request.
 */
package com.obtavio.enterprise

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val bluePay = Color(0xFF123B82)
/**
 * Locale.US keeps the decimal separator a period and the format gives three decimals, so 12.5
 * becomes "OMR 12.500".
 */
private fun omr(v:Double) = "OMR %.3f".format(Locale.US, v)
/**
 * A missing key, or a value that can't be read as a number, gives 0.0, so absent totals show OMR
 * 0.000 and the status checks treat them as zero.
 */
private fun JSONObject.cash(k:String) = optDouble(k, 0.0)

/**
 * The four callbacks are used only by the header icon buttons. Everything else the screen shows is
 * held in state remembered here.
 */
@Composable
fun PaymentsScreen(onBack:()->Unit, onProfile:()->Unit, onNotifications:()->Unit, onLogout:()->Unit) {
    // Replaced only on a successful list response, so after a failure the previous cards stay
    // under the error text.
    var rows by remember { mutableStateOf(listOf<JSONObject>()) }
    var metrics by remember { mutableStateOf(JSONObject()) }
    // Starts true so the progress bar shows before the first response. Only the list request
    // clears it, and the summary request never does.
    var loading by remember { mutableStateOf(true) }
    // Error text for the list. It is cleared by the next successful list response.
    var msg by remember { mutableStateOf("") }
    // Typing here does not fetch anything. The text reaches the server only when reload runs.
    var q by remember { mutableStateOf("") }
    // Together with status, this is a key of the LaunchedEffect below, so changing either one
    // refetches.
    var mode by remember { mutableStateOf("all") }
    var status by remember { mutableStateOf("all") }
    // Set by a card's Details button. Non-null opens the payment dialog with that shipment already
    // chosen.
    var details by remember { mutableStateOf<JSONObject?>(null) }
    // The shipment whose history dialog is open. It is used for the title and to decide whether
    // the dialog shows.
    var history by remember { mutableStateOf<JSONObject?>(null) }
    // Filled by the history request and emptied each time a History button is pressed.
    var rowsHistory by remember { mutableStateOf(listOf<JSONObject>()) }
    // Set by the Create button to open the payment dialog with no shipment chosen.
    var create by remember { mutableStateOf(false) }
    var options by remember { mutableStateOf(JSONObject()) }

    // Starts two independent requests whose callbacks may finish in either order. The summary
    // takes no filters, and a failed summary leaves the previous metrics in place.
    fun reload() {
        loading = true
        // Every value is URL-encoded: the status "Partial Paid" holds a space.
        val encoded = URLEncoder.encode(q, "UTF-8")
        // URLEncoder uses form encoding, so "Partial Paid" is sent as "Partial+Paid".
        ApiClient.request("/payments/shipments?mode=${URLEncoder.encode(mode, "UTF-8")}&status=${URLEncoder.encode(status, "UTF-8")}&q=$encoded") { result, error ->
            loading = false
            // Only a literal true in success counts. On failure the message comes from the
            // server's message, then the error string, then "Network error".
            if (result?.optBoolean("success") == true) {
                val data = result.optJSONArray("data") ?: JSONArray()
                // mapNotNull drops any array entry that is not a JSON object.
                rows = (0 until data.length()).mapNotNull { data.optJSONObject(it) }
                msg = ""
            } else msg = result?.optString("message", null) ?: error ?: "Network error"
        }
        ApiClient.request("/payments/summary") { result, _ ->
            if (result?.optBoolean("success") == true) metrics = result.optJSONObject("data") ?: JSONObject()
        }
    }

    // Runs on first composition and again whenever a filter button changes mode or status. q is
    // not a key, so searching relies on the keyboard action instead.
    LaunchedEffect(mode, status) { reload() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF4F7FC)),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item("header") {
            Column(Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(Color(0xFF22F21B), Color(0xFF10C3FF), Color(0xFF168FFF)))).padding(18.dp, 42.dp, 18.dp, 26.dp)) {
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) { Text("SC", color = bluePay, fontSize = 27.sp, fontWeight = FontWeight.Black); Text("SAFARI CARGO", color = Color.White, fontWeight = FontWeight.Bold); Text("COURIER • CLEARANCE • LOGISTICS", color = Color.White, fontSize = 9.sp) }
                    Row { IconButton(onBack){Icon(Icons.Default.ArrowBack,null,tint=Color.White)}; IconButton(onProfile){Icon(Icons.Default.Person,null,tint=Color.White)}; IconButton(onNotifications){Icon(Icons.Default.Notifications,null,tint=Color.White)}; IconButton(onLogout){Icon(Icons.Default.Logout,null,tint=Color.White)} }
                }
                Text("Financial Operations • Payments", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 24.dp))
                Text("Payments", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 0.dp))
                Text("Cargo payment, due balance, and settlement workspace", color = Color.White, modifier = Modifier.padding(top = 10.dp))
            }
        }
        item("overview") {
            Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                    // These tiles read the summary object. The cards below read the per-shipment
                    // fields amount, paid and balance instead.
                    PayMetric("Total Amount", metrics.cash("total_amount"), Modifier.weight(1f))
                    PayMetric("Collected", metrics.cash("paid_amount"), Modifier.weight(1f), Color(0xFFECFDF5), Color(0xFF059669))
                    PayMetric("Due Balance", metrics.cash("due_amount"), Modifier.weight(1f), Color(0xFFFFF7ED), Color(0xFFEA580C))
                    PayMetric("Partial", metrics.cash("partial_amount"), Modifier.weight(1f), Color(0xFFFEF3C7), Color(0xFFD97706))
                }
                // Pressing the keyboard's search action calls reload with the current text and the
                // current filters.
                OutlinedTextField(q, { q = it }, label = { Text("Payment Search") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch={reload()}), shape = RoundedCornerShape(14.dp))
                // The value sent to the server stays raw, but the label is rewritten: "Partial
                // Paid" becomes "Partial", "Paid" becomes "CLEARED", and "Unpaid" becomes
                // "UnCLEARED". Only the selected status gets a white button.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(9.dp)) { itemsIndexed(listOf("all","Unpaid","Partial Paid","Paid")) { _, value -> Button(onClick={status=value}, colors=ButtonDefaults.buttonColors(containerColor = if(status==value) Color.White else Color(0xFFF1F5F9), contentColor=Color(0xFF111827))) { Text(value.replace("Partial Paid","Partial").replace("Paid","CLEARED")) } } }
                // The label is uppercased and cut to 12 characters. All four values here are
                // shorter, so none of them is cut.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(9.dp)) { itemsIndexed(listOf("all","delivered","pending","financial")) { _, value -> Button(onClick={mode=value}, colors=ButtonDefaults.buttonColors(containerColor = if(mode==value) Color(0xFF1CA5F8) else Color(0xFFE2E8F0), contentColor = if(mode==value) Color.White else Color(0xFF2D5D84))) { Text(value.uppercase().take(12)) } } }
                // Opens the dialog with details still null, so the dialog starts with the shipment
                // search list.
                Button(onClick={create=true}, colors=ButtonDefaults.buttonColors(containerColor=bluePay), modifier=Modifier.fillMaxWidth()) { Text("+ Create New Payment") }
            }
        }
        // The progress bar and the error text can both show at once. The error stays until a list
        // request succeeds.
        item("feedback") { if(loading){LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal=14.dp), color=bluePay)}; if(msg.isNotBlank()) Text(msg, color=Color.Red, modifier=Modifier.padding(horizontal=14.dp)) }
        // Each row's id is its LazyColumn key, and LazyColumn needs the keys to be distinct. A
        // missing id reads as 0.
        items(rows, key = { it.optInt("id") }) { r ->
            Card(Modifier.fillMaxWidth().padding(horizontal=14.dp), shape=RoundedCornerShape(16.dp), colors=CardDefaults.cardColors(containerColor=Color.White), elevation=CardDefaults.cardElevation(4.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement=Arrangement.spacedBy(10.dp)) {
                    // A balance of zero or less shows CLEARED even when nothing was paid.
                    // Otherwise nothing in paid means PENDING, and anything else is PARTIAL.
                    Row { Column(Modifier.weight(1f)) { Text(r.optString("customer_name"), fontWeight=FontWeight.Black, color=Color(0xFF111827)); Text(r.optString("shipment_no"), fontFamily=FontFamily.Monospace) }; Text(if (r.cash("balance")<=0) "CLEARED" else if(r.cash("paid")<=0) "PENDING" else "PARTIAL", maxLines=1) }
                    // The Due Balance tile turns red-tinted only while the balance is above zero,
                    // and green otherwise.
                    Row(horizontalArrangement=Arrangement.spacedBy(12.dp)) { PayMetric("Total Amount", r.cash("amount"), Modifier.weight(1f)); PayMetric("Collected", r.cash("paid"), Modifier.weight(1f), Color(0xFFECFDF5), Color(0xFF059669)); PayMetric("Due Balance", r.cash("balance"), Modifier.weight(1f), if(r.cash("balance")>0) Color(0xFFFEE2E2) else Color(0xFFECFDF5), Color(0xFF7F1D1D)) }
                    // The history dialog opens at once, with the previous shipment's list cleared. A
                    // failed or empty response leaves rowsHistory empty, which shows "No payments
                    // recorded".
                    Row(horizontalArrangement=Arrangement.spacedBy(10.dp)) { Button(onClick={details=r}, modifier=Modifier.weight(1f)){Text("👁 Details")}; Button(onClick={history=r; rowsHistory=emptyList(); ApiClient.request("/payments/history?shipment_id=${r.optInt("id")}") { result, _ -> rowsHistory=(0 until (result?.optJSONArray("data")?.length() ?: 0)).mapNotNull { result?.optJSONArray("data")?.optJSONObject(it) } }}, modifier=Modifier.weight(1f)){Text("⟲ History")} }
                }
            }
        }
    }

    // One dialog serves both entry points. Closing it clears both create and details so that
    // neither reopens it.
    if (create || details != null) {
        // Keyed on create and details, so the search text resets whenever the dialog is opened
        // from a different entry point or for a different shipment.
        var searchValue by remember(create, details) { mutableStateOf("") }
        // Starts as the shipment from Details. It is null when opened by Create, and picking a
        // search result then sets it.
        var selected by remember(create, details) { mutableStateOf(details) }
        // Keyed on selected, so choosing a shipment prefills the amount with its full balance, for
        // example 4.2 becomes "4.200". Paid By is likewise prefilled with the customer name.
        var amount by remember(selected) { mutableStateOf(selected?.let { "%.3f".format(Locale.US, it.cash("balance")) } ?: "") }
        var payBy by remember(selected) { mutableStateOf(selected?.optString("customer_name") ?: "") }
        // Method, remarks, saving and the error are unkeyed. They reset only when the dialog
        // leaves composition, which happens when the if above turns false.
        var method by remember { mutableStateOf("Cash") }
        var remarks by remember { mutableStateOf("Installment Settlement") }
        var saving by remember { mutableStateOf(false) }
        var paymentError by remember { mutableStateOf("") }
        // Choices come only from the currently loaded and filtered rows. A balance must exceed
        // 0.001, so a leftover of 0.0004 is hidden, and matches are case-insensitive on shipment
        // number or customer name, capped at 12.
        val shipmentChoices = rows.filter { it.cash("balance") > 0.001 && (searchValue.isBlank() || it.optString("shipment_no").contains(searchValue, true) || it.optString("customer_name").contains(searchValue, true)) }.take(12)
        // Outside taps do nothing while saving. Save is disabled during a request to stop double
        // posts, and amount text that isn't a number is posted as 0.0. On success the dialog
        // closes and reload refreshes both the list and the totals. On failure the dialog stays
        // open with the server message, the error, or a fallback line.
        AlertDialog(
            onDismissRequest={ if (!saving) { create=false; details=null } },
            title={Text("Create New Payment", fontWeight=FontWeight.Black)},
            text={Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(7.dp)) { if (selected==null) { OutlinedTextField(searchValue, { searchValue=it }, label={Text("Search Shipment")}); shipmentChoices.forEach { s -> TextButton({ selected=s }){Text("${s.optString("shipment_no")} • ${omr(s.cash("balance"))} • ${s.optString("customer_name")}")} } } else { Text("${selected?.optString("shipment_no")} • Due ${omr(selected?.cash("balance")?:0.0)}", fontWeight=FontWeight.Bold); OutlinedTextField(amount,{amount=it},label={Text("Amount")},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal)); OutlinedTextField(payBy,{payBy=it},label={Text("Paid By")}); listOf("Cash","Bank Transfer","Mobile").forEach { m -> Row{RadioButton(method==m,{method=m}); Text(m, Modifier.padding(top=12.dp))} }; OutlinedTextField(remarks,{remarks=it},label={Text("Remarks")}) }; if (paymentError.isNotBlank()) Text(paymentError, color=Color.Red) }},
            confirmButton={Button(enabled=!saving, onClick={ saving=true; paymentError=""; ApiClient.request("/payments", "POST", JSONObject().put("shipment_id", selected?.optInt("id")).put("amount", amount.toDoubleOrNull() ?: 0.0).put("paid_by", payBy).put("payment_method", method).put("remarks", remarks)) { result, error -> saving=false; if(result?.optBoolean("success")==true) { create=false; details=null; reload() } else paymentError=result?.optString("message", null) ?: error ?: "Payment could not be saved" } }){Text(if(saving) "Saving..." else "Save Payment")}},
            dismissButton={TextButton({create=false; details=null}){Text("Cancel")}}
        )
    }

    // The dialog opens before the history request returns, so "No payments recorded" shows until
    // rowsHistory is filled. Each entry shows reference and amount on one line, then method, payer
    // and date.
    if (history != null) AlertDialog(onDismissRequest={history=null}, confirmButton={TextButton({history=null}){Text("Close")}}, title={Text("Payment History • ${history?.optString("shipment_no")}")}, text={Column(Modifier.verticalScroll(rememberScrollState())) { if (rowsHistory.isEmpty()) Text("No payments recorded"); rowsHistory.forEach { h -> Text("${h.optString("payment_ref")} • ${omr(h.cash("amount"))}", fontWeight=FontWeight.Bold); Text("${h.optString("payment_method")} • ${h.optString("paid_by")} • ${h.optString("payment_date")}"); HorizontalDivider(Modifier.padding(vertical=6.dp)) } }})
}

/**
 * Draws one label and amount tile with a blue theme by default. The callers pass bg and fg to tint
 * the tile green, orange, amber or red.
 */
@Composable
private fun PayMetric(label:String, value:Double, modifier:Modifier = Modifier, bg:Color=Color(0xFFEAF2FF), fg:Color=Color(0xFF155DC4)) {
    // Both texts are limited to one line, and the value is formatted with omr so it always shows
    // three decimals.
    Card(modifier=modifier, shape=RoundedCornerShape(16.dp), colors=CardDefaults.cardColors(containerColor=bg)) { Column(Modifier.padding(9.dp,13.dp), verticalArrangement=Arrangement.spacedBy(6.dp)) { Text(label, color=fg, fontSize=11.sp, fontWeight=FontWeight.SemiBold, maxLines=1); Text(omr(value), color=Color(0xFF192F55), fontSize=12.sp, fontWeight=FontWeight.Bold, maxLines=1) } }
}
