/*
 * Builds the dashboard as Compose UI that a View-based host can embed: create wraps
 * DashboardContent in a ComposeView and forwards the account name, stats object, shipments array,
 * connection flag and seven callbacks unchanged. DashboardContent stacks a shared header, an
 * account card that overlaps it and holds four metric tiles and three quick actions, and then a
 * short recent-shipments list. Metric, ActionCard and ShipmentCard only draw what they are given,
 * and every tap goes back to the caller through a callback, so navigation and loading stay outside
 * this object. Fields are read from org.json objects with fallbacks, so missing keys show
 * placeholders rather than throwing.
 */
package com.obtavio.enterprise

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

object DashboardScreen {
    /**
     * Shared palette: navy, blue and muted are internal and so visible to other files in the
     * module, while bg and borderColor are private to this object.
     */
    internal val navy = Color(0xFF192F55)
    internal val blue = Color(0xFF095BC3)
    internal val muted = Color(0xFF7789A5)
    private val bg = Color(0xFFF4F7FC)
    private val borderColor = Color(0xFFE8EEF5)

    /**
     * Each call returns a new ComposeView. The arguments are captured in setContent as plain
     * values, not Compose state, so mutating stats or shipments afterwards does not recompose
     * anything; new data appears only if the host builds a new view or calls setContent again.
     */
    fun create(
        context: Context,
        username: String,
        stats: JSONObject?,
        shipments: JSONArray?,
        connected: Boolean,
        onShipments: () -> Unit,
        onScan: () -> Unit,
        onRefresh: () -> Unit,
        onPayments: () -> Unit,
        onLogout: () -> Unit,
        onProfile: () -> Unit,
        onNotifications: () -> Unit
    ): ComposeView = ComposeView(context).apply {
        setContent {
            DashboardContent(
                username = username,
                stats = stats,
                shipments = shipments,
                connected = connected,
                onShipments = onShipments,
                onScan = onScan,
                onRefresh = onRefresh,
                onPayments = onPayments,
                onLogout = onLogout,
                onProfile = onProfile,
                onNotifications = onNotifications
            )
        }
    }

    @Composable
    internal fun DashboardContent(
        username: String,
        stats: JSONObject?,
        shipments: JSONArray?,
        connected: Boolean,
        onShipments: () -> Unit,
        onScan: () -> Unit,
        onRefresh: () -> Unit,
        onPayments: () -> Unit,
        onLogout: () -> Unit,
        onProfile: () -> Unit,
        onNotifications: () -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(bg)
        ) {
            // The header stat repeats total_shipments. A null stats means nothing has loaded yet
            // and shows an ellipsis, while a loaded stats object without the key shows "0". onBack
            // is an empty lambda, so this screen supplies no back action.
            CargoHeader(
                title = "Dashboard",
                companyName = "Safari Cargo Enterprise",
                onBack = {},
                onLogout = onLogout,
                onProfile = onProfile,
                onNotifications = onNotifications,
                dashboardHeader = false,
                headerTitle = "Cargo Overview",
                headerSubtitle = "Manage and track cargo operations",
                headerStatValue = stats?.optString("total_shipments", "0") ?: "…",
                headerStatLabel = "Total Cargo"
            )

            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                // The negative offset pulls the card 24dp up over the header. Offset moves only
                // drawing, not layout, so the rows after the card are still placed from its
                // unshifted bottom, which leaves a 24dp gap above "Recent Shipments".
                Card(
                    modifier = Modifier.fillMaxWidth().offset(y = (-24).dp),
                    shape = RoundedCornerShape(26.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 10.dp)
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(
                                "Account",
                                color = navy,
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp,
                                modifier = Modifier.weight(1f)
                            )
                            // The connection flag drives both the label and its color: the shared
                            // blue when connected, a separate warning color when not.
                            Text(
                                if (connected) "Online" else "Offline",
                                color = if (connected) blue else Color(0xFFEA6A00),
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp
                            )
                        }
                        Text(
                            username,
                            color = navy,
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp
                        )
                        Text(
                            "Safari Cargo mobile app",
                            color = muted,
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 3.dp, bottom = 8.dp)
                        )
                        // The subtitle depends on connected: offline shows a full-width warning
                        // box wired to onRefresh, and online shows a static tagline with no click
                        // handling.
                        if (!connected) {
                            // Tapping the warning retries loading the data
                            Text(
                                "Offline/session issue. Tuta-cache data hadi tupate internet. Re-login app itume data safi.",
                                color = Color(0xFFEA6A00),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(0xFFFFFBEB), RoundedCornerShape(12.dp))
                                    .clickable(onClick = onRefresh)
                                    .padding(10.dp)
                            )
                        } else {
                            Text(
                                "Real-time cargo monitoring & tracking",
                                color = muted,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Two fixed columns place the four tiles in two rows. Each Metric forces a
                        // height of 150dp, so the rows need 150 + 11 + 150 = 311dp against a grid
                        // height of 158dp; the first row fits, and the second is reached by
                        // scrolling inside the grid.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            verticalArrangement = Arrangement.spacedBy(11.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.fillMaxWidth().height(158.dp)
                        ) {
                            // Every tile follows the header's rule: null stats gives "…", a
                            // missing key gives "0", and a present value is shown as optString
                            // renders it, so the number 12 appears as "12".
                            item {
                                Metric(
                                    title = "Total Shipments",
                                    value = stats?.optString("total_shipments", "0") ?: "…",
                                    image = Icons.CargoBox,
                                    iconBg = Color(0xFFDBEAFE),
                                    iconColor = blue,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            item {
                                Metric(
                                    title = "Active Shipments",
                                    value = stats?.optString("active_shipments", "0") ?: "…",
                                    image = Icons.CargoActive,
                                    iconBg = Color(0xFFE0F2FE),
                                    iconColor = Color(0xFF0891B2),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            item {
                                Metric(
                                    title = "Delivered",
                                    value = stats?.optString("delivered_shipments", "0") ?: "…",
                                    image = Icons.CargoDelivered,
                                    iconBg = Color(0xFFD1FAE5),
                                    iconColor = Color(0xFF059669),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            item {
                                Metric(
                                    title = "Tracking Records",
                                    value = stats?.optString("total_tracking", "0") ?: "…",
                                    image = Icons.CargoTracking,
                                    iconBg = Color(0xFFFFEDD5),
                                    iconColor = Color(0xFFD97706),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }

                        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                            Text(
                                "Quick Actions",
                                color = navy,
                                fontWeight = FontWeight.Black,
                                fontSize = 17.sp
                            )
                            // Three weight(1f) children share the width left after two 12dp gaps
                            // equally: in a 300dp row each card gets (300 - 24) / 3 = 92dp.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // The Shipments action, "View All" and every shipment card all
                                // invoke onShipments, so the caller cannot tell which of them was
                                // tapped.
                                ActionCard("Shipments", Icons.CargoBox, onShipments, Modifier.weight(1f).height(95.dp))
                                ActionCard("Track Shipment", Icons.Scan, onScan, Modifier.weight(1f).height(95.dp))
                                ActionCard("Payments", Icons.Payments, onPayments, Modifier.weight(1f).height(95.dp))
                            }
                        }
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Recent Shipments",
                        modifier = Modifier.weight(1f),
                        color = navy,
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp
                    )
                    Text(
                        "View All",
                        color = blue,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable(onClick = onShipments)
                    )
                }
                Spacer(Modifier.height(14.dp))
                // A null array and an empty array are different cases: null shows a loading
                // message and an empty array shows a no-recent-shipments message, so passing an
                // empty array before the first load would show the wrong one.
                if (shipments == null) {
                    Text(
                        "Inapakia shipments...",
                        color = muted,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                } else if (shipments.length() == 0) {
                    Text(
                        "Hakuna shipments za hivi karibuni",
                        color = muted,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                } else {
                    // Only the first five shipments are shown; non-object entries are skipped
                    for (i in 0 until minOf(shipments.length(), 5)) {
                        // A skipped entry still uses up one of the five indices: with [obj, "x",
                        // obj, obj, obj, obj] only four cards appear, and the sixth object is
                        // never reached.
                        val item = shipments.optJSONObject(i) ?: continue
                        ShipmentCard(item, onShipments)
                        Spacer(Modifier.height(12.dp))
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    /**
     * Draws one stat tile with a tinted icon box, the value in large type and the title beneath,
     * all centered. The value is shown exactly as given, so any formatting belongs to the caller.
     * height(150.dp) is applied after the caller's modifier, so a height the caller already set
     * takes precedence.
     */
    @Composable
    private fun Metric(
        title: String,
        value: String,
        image: ImageVector,
        iconBg: Color,
        iconColor: Color,
        modifier: Modifier
    ) {
        Card(
            modifier = modifier.height(150.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, borderColor)
        ) {
            // fillMaxSize lets the column take the card's full 150dp, and Arrangement.Center keeps
            // the icon, value and title vertically centered inside it.
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .background(iconBg, RoundedCornerShape(18.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = image,
                        contentDescription = null,
                        modifier = Modifier.size(27.dp),
                        tint = iconColor
                    )
                }
                Spacer(Modifier.height(11.dp))
                Text(
                    value,
                    color = navy,
                    fontSize = 25.sp,
                    lineHeight = 27.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    title,
                    color = muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    /**
     * Draws a clickable card with a small icon above a label. Card's onClick overload makes the
     * whole surface the tap target, so no clickable modifier is needed. It is internal, so other
     * files in the module can call it, and its height(95.dp) follows the caller's modifier; here
     * the caller also passes 95dp, so both agree.
     */
    @Composable
    internal fun ActionCard(
        title: String,
        image: ImageVector,
        onClick: () -> Unit,
        modifier: Modifier
    ) {
        Card(
            onClick = onClick,
            modifier = modifier.height(95.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, borderColor)
        ) {
            // With a fixed height of 95dp, the padding, icon box and spacer use 14 + 35 + 9 + 14 =
            // 72dp, which leaves 23dp for the label, about one 12sp line.
            Column(Modifier.padding(14.dp)) {
                Box(
                    modifier = Modifier
                        .size(35.dp)
                        .background(Color(0xFFEFF4FF), RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = image,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = blue
                    )
                }
                Spacer(Modifier.height(9.dp))
                Text(
                    title,
                    color = navy,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    /**
     * Renders one shipment as a row card. Every card calls the same no-argument onClick, so the
     * tapped shipment's data is not passed back.
     */
    @Composable
    private fun ShipmentCard(item: JSONObject, onClick: () -> Unit) {
        // optString without a fallback returns "" for a missing key, and ifBlank then replaces it:
        // {"tracking_no":" ","shipment_no":"S-1"} shows S-1, and with neither key it shows "-".
        val cargo = item.optString("tracking_no").ifBlank { item.optString("shipment_no", "-") }
        // receiver and status fall back to "-" only when the key is missing; a present empty
        // string stays empty, so the card would show "Receiver: " with nothing after it.
        val receiver = item.optString("receiver_name", "-")
        val status = item.optString("status", "-")

        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, borderColor)
        ) {
            // The text column takes weight(1f), so long tracking numbers or receiver names give up
            // space first and the status pill keeps its natural width on the right.
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        cargo,
                        color = navy,
                        fontWeight = FontWeight.Black,
                        fontSize = 13.sp
                    )
                    Text(
                        "Receiver: $receiver",
                        color = muted,
                        fontWeight = FontWeight.Bold,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 5.dp)
                    )
                }
                Row {
                    // The Card serves only as a pill background. A 999dp corner is larger than
                    // half of any realistic height, and Compose scales oversized corners down,
                    // which gives fully rounded ends. The status text is shown raw, and every
                    // status uses the same colors.
                    Card(
                        shape = RoundedCornerShape(999.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFC7D2FE))
                    ) {
                        Text(
                            status,
                            color = Color(0xFF4338CA),
                            fontWeight = FontWeight.Black,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }
    }
}
