/*
 * Shows the shipment-creation wizard. On success it drops the cached shipments and dashboard stats
 * so both reload, returns to the shipments list and shows the new shipment number.
 */
package com.obtavio.enterprise

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.ShipmentWizardContent() {
    CreateShipmentWizard(
        onBack = { shipmentsScreen() },
        onCreated = { shipment ->
            cachedShipments = null
            cachedDashboardStats = null
            shipmentsScreen()
            showInfo(
                "Shipment Created",
                "Shipment ${shipment.optString("shipment_no", "")} imehifadhiwa kikamilifu."
            )
        }
    )
}
