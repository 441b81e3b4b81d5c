/*
 * Renders the payments screen as a composable, with its back, profile, notifications and logout
 * callbacks each calling a matching method on the held MainActivity.
 */
package com.obtavio.enterprise

import androidx.compose.runtime.Composable

class PaymentsScreenContent(private val activity: MainActivity) {
    @Composable
    fun invoke() {

                PaymentsScreen(
                    onBack = { activity.dashboardScreen() },
                    onProfile = { activity.showModernProfile() },
                    onNotifications = { activity.showNotifications() },
                    onLogout = { activity.confirmLogout() }
                )
            
    }
}
