package com.obtavio.enterprise

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

// Default screen size: the payment dialog's text field never idles with size qualifiers (AppTest).
class PaymentsTest : AppTest() {
    private val seedNumbers = (1001..1006).map { "SC-$it" }
    private val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    /** Scrolls the payments list to a node; false when the list holds none. */
    private fun listed(matcher: SemanticsMatcher) = runCatching { rule.onNode(list).performScrollToNode(matcher) }.isSuccess

    private fun openPayments() {
        loginToDashboard()
        // Below the default screen's edge, so clicked through its accessibility action.
        rule.onNodeWithText("Payments").performSemanticsAction(SemanticsActions.OnClick)
        shows("Total Amount", "OMR 820.750")
        // The list comes on its own request; one still in flight could land after a filter's.
        rows(*seedNumbers.toTypedArray())
    }

    /** Waits until the list holds exactly these of the seed's shipment numbers. */
    private fun rows(vararg numbers: String) = rule.waitUntil(20_000) { seedNumbers.filter { listed(hasText(it)) } == numbers.toList() }

    private fun shows(label: String, value: String) = rule.waitUntil(10_000) { listed(hasText(value) and hasAnySibling(hasText(label))) }

    private fun search(text: String) {
        listed(hasText("Payment Search"))
        rule.onNode(hasSetTextAction() and hasText("Payment Search")).apply { performTextReplacement(text); performImeAction() }
    }

    /** Chooses a filter; scrolled to first, as the default screen cuts its row off at the bottom and right. */
    private fun filter(label: String) {
        listed(hasClickAction() and hasText(label))
        rule.onNode(hasClickAction() and hasText(label)).performScrollTo().performClick()
    }

    private fun pay(number: String, amount: String) {
        search(number)
        rows(number)
        listed(hasText("👁 Details"))
        rule.onNodeWithText("👁 Details").performClick()
        rule.onNode(hasSetTextAction() and hasText("Amount")).performTextReplacement(amount)
        rule.onNodeWithText("Save Payment").performClick()
    }

    @Test
    fun listAndSummaryMatchThePortal() {
        openPayments()
        shows("Collected", "OMR 220.000")
        shows("Due Balance", "OMR 600.750")
        shows("Partial", "OMR 200.000")
    }

    @Test
    fun filtersAndSearchKeepMatchingRows() {
        openPayments()
        filter("CLEARED")
        rows("SC-1001")
        filter("Partial")
        rows("SC-1002")
        filter("Unpaid")
        rows("SC-1003", "SC-1004", "SC-1005", "SC-1006")
        search("trk1004")
        rows("SC-1004")
    }

    @Test
    fun partPaymentChangesRowSummaryAndHistory() {
        openPayments()
        pay("SC-1003", "30")
        shows("Due Balance", "OMR 55.500")
        shows("Collected", "OMR 250.000")
        assertEquals(3, synchronized(portal) { portal.payments.size })
        listed(hasText("⟲ History"))
        rule.onNodeWithText("⟲ History").performClick()
        waitFor("Payment History • SC-1003")
        waitFor("PAY-00003 • OMR 30.000")
    }

    @Test
    fun amountAboveBalanceIsRefusedInTheDialog() {
        openPayments()
        pay("SC-1003", "100")
        waitFor("Amount inazidi balance ya OMR 85.500.")
        rule.onNodeWithText("Save Payment").assertExists()
        assertEquals(2, synchronized(portal) { portal.payments.size })
    }
}
