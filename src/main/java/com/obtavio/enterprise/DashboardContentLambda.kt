/*
 * Wraps the dashboard's username, stats, shipments and connection flag, plus seven action
 * callbacks, in a composable function object that hands them all to
 * DashboardScreen.DashboardContent when invoked.
 */
package com.obtavio.enterprise

import androidx.compose.runtime.Composable
import org.json.JSONArray
import org.json.JSONObject

class DashboardContentLambda(private val username: String, private val stats: JSONObject, private val shipments: JSONArray, private val connected: Boolean, private val onShipments: () -> Unit, private val onScan: () -> Unit, private val onRefresh: () -> Unit, private val onPayments: () -> Unit, private val onLogout: () -> Unit, private val onProfile: () -> Unit, private val onNotifications: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are positional, so their order must match DashboardContent's parameter list
        // exactly.
        DashboardScreen.DashboardContent(username, stats, shipments, connected, onShipments, onScan, onRefresh, onPayments, onLogout, onProfile, onNotifications)
    }
}
