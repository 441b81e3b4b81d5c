/*
 * Shows the payments screen and sends its dashboard, profile, notification and logout actions to
 * the activity's navigation methods.
 */
package com.obtavio.enterprise

import androidx.compose.runtime.Composable

@Composable
private fun MainActivity.PaymentsContent() {
    PaymentsScreen(
        onDashboard = { dashboardScreen() },
        onProfile = { showModernProfile() },
        onNotifications = { showNotifications() },
        onLogout = { confirmLogout() }
    )
}
