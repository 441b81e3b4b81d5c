/*
 * Lays out a payments section: a heading, three metric tiles read from the shared metrics object,
 * a search field, mode and status filter chips, and a create button. All state arrives as
 * MutableState holders owned by the caller, so each control writes straight into them and Compose
 * recomposes readers of those values. The chips only record a choice; nothing reloads until the
 * search button is pressed.
 */
package com.obtavio.enterprise

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Being an extension on ColumnScope, it can only be called inside a Column; it then adds its own
 * padded inner Column.
 */
@Composable
private fun ColumnScope.PaymentsScreenColumnContent(
    metrics: MutableState<JSONObject>,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    mode: MutableState<String>,
    status: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    error: MutableState<String>,
    creating: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Collection Overview", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = Color(0xFF192F55))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tile takes weight 1f, so the three split the row equally after the two 8dp
            // gaps; in a 344dp row each gets (344 - 16) / 3 ≈ 109dp.
            PayMetric("Collected", cash(metrics.value, "total_revenue"), Modifier.weight(1f), Color(0xFFE8F7EF), Color(0xFF15804B))
            PayMetric("Today", cash(metrics.value, "today_revenue"), Modifier.weight(1f), Color(0xFFEAF2FF), Color(0xFF155DC4))
            PayMetric("Outstanding", cash(metrics.value, "outstanding"), Modifier.weight(1f), Color(0xFFFFF1E7), Color(0xFFAD5424))
        }
        // The search button loads with the mode and status chips selected. It sets loading first,
        // and only the last callback clears it, while the other callback replaces metrics with the
        // returned object.
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Search shipment, reference, mobile") }, trailingIcon = { Button(onClick = { loading.value = true; loadPaymentsRoom(query.value, mode.value, status.value, rows, error) { metrics.value = it } { loading.value = false } }) { Icon(Icons.Filled.Search, null) } }, singleLine = true, shape = RoundedCornerShape(15.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip shows as selected only when its value equals mode.value exactly, so a mode
            // outside this list leaves all three unselected. The label uppercases only the first
            // character, so "air" shows as "Air".
            listOf("all", "air", "sea").forEach { value -> FilterChip(selected = mode.value == value, onClick = { mode.value = value }, label = { Text(value.replaceFirstChar { it.titlecase() }, fontSize = 10.sp) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Same as the mode chips: this only sets status, which the next search uses.
            listOf("all", "unpaid", "partial", "paid").forEach { value -> FilterChip(selected = status.value == value, onClick = { status.value = value }, label = { Text(value.replaceFirstChar { it.titlecase() }, fontSize = 10.sp) }) }
        }
        // This only sets creating to true and never resets it here, so the caller must react to
        // the flag and clear it.
        Button(onClick = { creating.value = true }, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(15.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0B63C8))) { Icon(Icons.Filled.Add, null); Text(" Create Payment") }
    }
}
