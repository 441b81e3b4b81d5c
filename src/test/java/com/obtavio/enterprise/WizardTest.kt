/*
 * Walks the create-shipment wizard from the shipments list. openWizard fills the first step, each
 * test fills the items and amount steps, and Create sends the shipment to the portal. The success
 * test checks the stored shipment's fields and that the dashboard total grows. The refusal test
 * leaves out the receiver so the portal rejects it, then steps back through the wizard.
 */
package com.obtavio.enterprise

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = TALL)
class WizardTest : AppTest() {
    /**
     * Picks the index-th editable node with this label, skipping plain text with the same words,
     * and scrolls it into view. Index 1 is the second item's field, which exists after Add Item.
     */
    private fun field(label: String, index: Int = 0) =
        rule.onAllNodesWithText(label).filter(hasSetTextAction())[index].apply { performScrollTo() }

    private fun openWizard(receiver: String) {
        loginToDashboard()
        rule.onNodeWithText("View All").performClick()
        rule.onNodeWithText("+ Create Shipment").performClick()
        field("Customer Name").performTextInput("Pwani Traders")
        // An empty receiver leaves that field blank, so the portal refuses the shipment later.
        if (receiver.isNotEmpty()) field("Receiver Name").performTextInput(receiver)
        field("Receiver Phone").performTextInput("+255711000111")
        field("Origin").performTextInput("Muscat")
        field("Destination").performTextInput("Tanga")
        // Chooses the sea mode, which is checked below as the stored value sea.
        rule.onNodeWithText("Sea").performClick()
        rule.onNodeWithText("Next").performClick()
    }

    @Test
    fun createsShipmentWithTwoItems() {
        openWizard("Rehema Ali")
        field("Type").performTextReplacement("Electronics")
        field("Qty").performTextReplacement("2")
        rule.onNodeWithText("+ Add Item").performScrollTo().performClick()
        field("Qty", 1).performTextReplacement("3")
        field("Description", 1).performTextInput("Spare parts")
        rule.onNodeWithText("Next").performScrollTo().performClick()
        field("Amount").performTextInput("150")
        rule.onNodeWithText("Create").performClick()

        // Six shipments exist before this one, so the new one is expected to be numbered 1007.
        val shipmentNo = "SC-1007"
        assertTrue(shipmentNo in dialog("Shipment Created").message())
        val created = synchronized(portal) { portal.shipments.last() }
        assertEquals(shipmentNo, created.getString("shipment_no"))
        assertEquals("sea", created.getString("mode"))
        // boxes is the sum of the item quantities: 2 + 3 = 5.
        assertEquals(5, created.getInt("boxes"))
        val items = created.getJSONArray("extras")
        // The added item keeps the default type General, since only its quantity and description
        // were set.
        assertEquals(listOf("Electronics", "General"), (0..1).map { items.getJSONObject(it).getString("type") })
        assertEquals("Spare parts", items.getJSONObject(1).getString("description"))

        waitFor("TRK1007")
        rule.onNodeWithContentDescription("Back").performClick()
        // Back on the dashboard, the total must go from 6 to 7. Several nodes may read 7, so a
        // match next to the title is enough.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("7") and hasAnySibling(hasText("Total Shipments"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun portalRefusalStaysInWizardAndBackWalksTheSteps() {
        openWizard(receiver = "")
        // The items step is passed through without changes.
        rule.onNodeWithText("Next").performScrollTo().performClick()
        field("Amount").performTextInput("150")
        rule.onNodeWithText("Create").performClick()
        waitFor("The receiver name field is required.")
        // The entered amount survives the refusal, which shows the wizard stayed on its last step.
        rule.onNodeWithText("150").assertExists()
        // The refused shipment must not be added to the portal.
        assertEquals(6, synchronized(portal) { portal.shipments.size })

        // Each Back moves one step: from amount to items, from items to details, and from details
        // to the list.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Item 1").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Pwani Traders").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("+ Create Shipment").assertExists()
    }
}
