/*
 * The blue header shared by the dashboard, the shipments list and the scanner: company and screen
 * title, the back (only where dashboardHeader is true), profile, notifications and logout buttons,
 * the screen's heading and subtitle, and one figure with its label when headerStatValue is given.
 */
package com.obtavio.enterprise

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons as MaterialIcons

@Composable
fun CargoHeader(
    title: String,
    companyName: String,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onNotifications: () -> Unit,
    onLogout: () -> Unit,
    headerTitle: String,
    headerSubtitle: String,
    headerStatValue: String?,
    headerStatLabel: String = "",
    dashboardHeader: Boolean = true
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(DashboardScreen.navy, DashboardScreen.blue)))
            .padding(start = 18.dp, top = 30.dp, end = 8.dp, bottom = 40.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(companyName, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text(title, color = Color(0xFFC9DAF5), fontSize = 11.sp)
            }
            if (dashboardHeader) {
                IconButton(onBack) { Icon(MaterialIcons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            }
            IconButton(onProfile) { Icon(MaterialIcons.Filled.Person, "Profile", tint = Color.White) }
            IconButton(onNotifications) { Icon(MaterialIcons.Filled.Notifications, "Notifications", tint = Color.White) }
            IconButton(onLogout) { Icon(MaterialIcons.AutoMirrored.Filled.Logout, "Logout", tint = Color.White) }
        }
        Row(Modifier.fillMaxWidth().padding(top = 18.dp, end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(headerTitle, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text(headerSubtitle, color = Color(0xFFC9DAF5), fontSize = 12.sp)
            }
            if (headerStatValue != null) {
                Column(
                    Modifier.background(Color(0x33FFFFFF), RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(headerStatValue, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(headerStatLabel, color = Color(0xFFC9DAF5), fontSize = 10.sp)
                }
            }
        }
    }
}
