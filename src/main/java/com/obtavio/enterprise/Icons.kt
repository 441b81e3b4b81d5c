/*
 * The app's own icon names, mapped onto Material extended icons.
 */
package com.obtavio.enterprise

import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.Icons as MaterialIcons

object Icons {
    val CargoBox: ImageVector get() = MaterialIcons.Filled.Inventory2
    val CargoActive: ImageVector get() = MaterialIcons.Filled.LocalShipping
    val CargoDelivered: ImageVector get() = MaterialIcons.Filled.TaskAlt
    val CargoTracking: ImageVector get() = MaterialIcons.AutoMirrored.Filled.TrendingUp
    val Scan: ImageVector get() = MaterialIcons.Filled.QrCodeScanner
    val Payments: ImageVector get() = MaterialIcons.Filled.Payments
}
