/*
 * Shows the payments screen and sends its dashboard, profile, notification and logout actions to
 * the activity's navigation methods.
 */
package com.obtavio.enterprise

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.PaymentsContent() {
    PaymentsScreen(
        onBack = { dashboardScreen() },
        onProfile = { showModernProfile() },
        onNotifications = { showNotifications() },
        onLogout = { confirmLogout() }
    )
}
