/*
 * Draws one payment as a card from a JSONObject row: shipment number, customer, a status badge,
 * totals, a progress bar, the balance and the action buttons. The card state is passed in as
 * MutableState holders that the caller owns. History hands the payment and the historyFor and
 * history holders to openHistory. Record hands the payment and the selected holder to
 * selectPayment. The card only reads canRecordPayments, so a change to it recomposes the card.
 */
package com.obtavio.enterprise

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Keeps the row and the state holders as fields, so the click lambdas reach the caller's state
 * without any extra parameters.
 */
private class PaymentsScreenCardContent(
    private val payment: JSONObject,
    private val historyFor: MutableState<JSONObject?>,
    private val history: MutableState<List<JSONObject>>,
    private val canRecordPayments: MutableState<Boolean>,
    private val selected: MutableState<JSONObject?>,
) {
    /**
     * Declared on ColumnScope, so it can only be called inside a caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Amounts within .001 of zero count as settled: a balance of 0.0005 gets the first badge
        // tint. The Record button is added only while recording is allowed and the balance is
        // above .001. The progress and click lambdas are remembered per payment, so they are
        // rebuilt only when the row or its total changes.
        Column(modifier=Modifier.padding(18.dp), verticalArrangement=Arrangement.spacedBy(7.dp)) { Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.SpaceBetween, verticalAlignment=Alignment.Top) { Text(payment.optString("shipment_no"), color=bluePay, fontWeight=FontWeight.Bold); Surface(shape=RoundedCornerShape(50.dp), color=if(cash(payment,"balance")<=.001) Color(0xFFE5F7EE) else if(cash(payment,"amount_paid")>.001) Color(0xFFFFF1DA) else Color(0xFFFFE8E8)) { StatusBadge(payment) } }; Text(payment.optString("customer_name"), color=Color(0xFF344563), fontWeight=FontWeight.Medium); Text("Total ${omr(cash(payment,"total_amount"))}   •   Paid ${omr(cash(payment,"amount_paid"))}", color=Color(0xFF64748B), fontSize=13.sp); val total=cash(payment,"total_amount"); val progress=remember(total,payment){{paymentProgress(total,payment)}}; LinearProgressIndicator(progress=progress, modifier=Modifier.fillMaxWidth().height(7.dp), color=Color(0xFF1F78D1), trackColor=Color(0xFFEAF1FB)); Text("Balance ${omr(cash(payment,"balance"))}", color=if(cash(payment,"balance")>.001) Color(0xFFBA3030) else Color(0xFF16824A), fontSize=17.sp, fontWeight=FontWeight.Bold); Row(horizontalArrangement=Arrangement.Start){ val onHistory=remember(payment){{openHistory(payment,historyFor,history)}}; TextButton(onClick=onHistory){ Text("History") }; if(canRecordPayments.value && cash(payment,"balance")>.001){ val onSelect=remember(payment){{selectPayment(payment,selected)}}; Button(onClick=onSelect, shape=RoundedCornerShape(12.dp), colors=ButtonDefaults.buttonColors(containerColor=Color(0xFF0B67CB))){ Text("Record") } } } }
    }
}
