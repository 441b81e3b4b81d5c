/*
 * Draws one shipment row: an icon tile on the left, the shipment code stacked above the receiver
 * in the middle, and a status pill on the right. The class keeps the three strings and implements
 * the composable ColumnScope content function type, so an instance can be passed where such
 * content is expected. Colours for the text and icon come from DashboardScreen.
 */
package com.obtavio.enterprise

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ShipmentCardContent(private val status: String, private val code: String, private val receiver: String) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The 42 dp tile is clipped before its background is drawn, so the light fill takes
            // the 12 dp rounded shape.
            Box(modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFE9F2FF)), contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Filled.Inventory2, contentDescription = null, tint = DashboardScreen.blue, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column whatever width is left after the tile, spacers and
            // status, so a long code or receiver ends in an ellipsis instead of pushing the status
            // off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(code, color = DashboardScreen.navy, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(receiver, color = DashboardScreen.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(6.dp))
            // The status is capped at 105 dp and may wrap to two lines. Padding comes after clip
            // and background, so the rounded fill extends around the text as a pill.
            Text(status, color = DashboardScreen.blue, fontWeight = FontWeight.SemiBold, fontSize = 10.sp, modifier = Modifier.widthIn(max = 105.dp).clip(RoundedCornerShape(20.dp)).background(Color(0xFFE9F2FF)).padding(horizontal = 10.dp, vertical = 6.dp), maxLines = 2, lineHeight = 12.sp)
        }
    }
}
