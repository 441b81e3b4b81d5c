/*
 * Renders one shipment's payment summary card from a JSONObject, reading shipment_no,
 * customer_name, total_amount, amount_paid and balance. Amounts go through cash and are shown with
 * omr. A balance at or below .001 counts as settled, which sets the chip colour, the balance text
 * colour and whether Record appears. The card keeps no state of its own: its two buttons only
 * write into the MutableState holders passed in, historyFor and history for History and selected
 * for Record, and the caller reacts to those changes.
 */
package com.obtavio.enterprise

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * This is an extension on ColumnScope, so it must be called inside a Column's content; s is read
 * again on each recomposition and is never modified here.
 */
@Composable
private fun ColumnScope.PaymentsCardContent(s:JSONObject,historyFor:MutableState<JSONObject?>,history:MutableState<List<JSONObject>>,selected:MutableState<JSONObject?>) {
                                                Column(Modifier.padding(18.dp),verticalArrangement=Arrangement.spacedBy(7.dp),horizontalAlignment=Alignment.Start) {
                                                    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top) {
                                                        Text(s.optString("shipment_no"),color=bluePay,fontWeight=FontWeight.Bold)
                                                        // Chip colour: settled, partly paid, or nothing paid yet
                                                        Surface(shape=RoundedCornerShape(50.dp),color=when {cash(s,"balance")<=.001->Color(0xffe5f7ee);cash(s,"amount_paid")>.001->Color(0xfffff1da);else->Color(0xffffe8e8)}) { statusChipContent(s) }
                                                    }
                                                    Text(s.optString("customer_name"),color=Color(0xff344563),fontWeight=FontWeight.Medium)
                                                    Text("Total ${omr(cash(s,"total_amount"))}   •   Paid ${omr(cash(s,"amount_paid"))}",color=Color(0xff64748b),fontSize=13.sp)
                                                    // total is computed once and captured by the
                                                    // progress lambda below, which
                                                    // LinearProgressIndicator reads when it draws rather
                                                    // than at composition.
                                                    val total=cash(s,"total_amount")
                                                    LinearProgressIndicator(progress={progressFractionOf(total, s)}, modifier=Modifier.fillMaxWidth().height(7.dp), color=Color(0xff1f78d1),trackColor=Color(0xffeaf1fb))
                                                    // This uses the same .001 cutoff as the chip, so a
                                                    // balance of 0.0005 shows in the second colour and
                                                    // also hides the Record button below.
                                                    Text("Balance ${omr(cash(s,"balance"))}",color=Color(if(cash(s,"balance")>.001)0xffba3030 else 0xff16824a),fontSize=17.sp,fontWeight=FontWeight.Bold)
                                                    Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top) {
                                                        // Points historyFor at this shipment and empties
                                                        // history, so entries loaded for an earlier shipment
                                                        // are not left in the shared list.
                                                        TextButton(onClick={historyFor.value=s;history.value=emptyList()}) { PayIcon("clock"); Spacer(Modifier.width(5.dp));Text("History") }
                                                        // Record exists only while money is owed, and
                                                        // tapping it stores this shipment in selected for
                                                        // the caller to act on.
                                                        if(cash(s,"balance")>.001)Button(onClick={selected.value=s},shape=RoundedCornerShape(12.dp),colors=ButtonDefaults.buttonColors(containerColor=Color(0xff0b67cb))) { PayIcon("wallet"); Spacer(Modifier.width(6.dp));Text("Record") }
                                                    }
                                                }
                                            }
