/*
 * Checks the dashboard against the portal the tests share: after logging in, each test reads what
 * Compose shows through semantics matchers and compares it with fixed values or with the portal's
 * own collections. The helpers find a metric only when its value sits beside its title, and they
 * judge shipment order by vertical position on screen. Tests that stop the portal or call
 * ApiClient directly then wait for the screen or for the portal's maps to settle before asserting.
 */
package com.obtavio.enterprise

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = TALL)
class DashboardTest : AppTest() {
    /**
     * Scrolls the one scrollable container until the title is composed, since a metric below the
     * fold is not in the tree yet. It then requires a node with the value that shares a parent
     * with that title, so the same value elsewhere on screen does not count.
     */
    private fun metric(title: String, value: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        rule.onNode(hasText(value) and hasAnySibling(hasText(title))).assertExists()
    }

    /**
     * Top edge of a text node in root coordinates, where smaller means higher on screen. It fails
     * if the text matches no node or several nodes.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun showsPortalCountsAndFiveNewestShipments() {
        loginToDashboard()
        metric("Total Shipments", "6")
        metric("Active Shipments", "5")
        metric("Delivered", "1")
        metric("Tracking Records", "3")
        // zipWithNext compares each adjacent pair, giving four checks over five numbers: TRK1006
        // must sit above TRK1005, that one above TRK1004, and so on, which fixes newest-first
        // order.
        listOf("TRK1006", "TRK1005", "TRK1004", "TRK1003", "TRK1002").zipWithNext { newer, older -> assertTrue(top(newer) < top(older)) }
        // The oldest of the six shipments must be left out of the recent list.
        rule.onNodeWithText("TRK1001").assertDoesNotExist()
    }

    @Test
    fun offlineKeepsCachedDataAndRetryReloads() {
        loginToDashboard()
        portal.stop()
        // Clearing only the cached stats and redrawing on the UI thread forces a fresh load while
        // the portal is down. The cached shipments stay, which is why TRK1006 must still show.
        rule.runOnUiThread {
            rule.activity.cachedDashboardStats = null
            rule.activity.dashboardScreen()
        }
        waitFor("Offline")
        rule.onNodeWithText("TRK1006").assertExists()

        // start may bind a different free port, so the API property is set again before the retry
        // is pressed.
        System.setProperty("obtavio.api", portal.start())
        rule.onNodeWithText("Offline/session issue", substring = true).performClick()
        waitFor("Online")
        metric("Total Shipments", "6")
    }

    @Test
    fun shipmentsListShowsEveryShipment() {
        loginToDashboard()
        rule.onNodeWithText("View All").performClick()
        waitFor("TRK1001")
        // The shipments are copied while holding the portal's lock, so requests cannot change them
        // during iteration. Each row must pair its tracking number with its receiver and with its
        // status.
        synchronized(portal) { portal.shipments.toList() }.forEach {
            rule.onNode(hasText(it.getString("tracking_no")) and hasAnySibling(hasText(it.getString("receiver_name")))).assertExists()
            rule.onNode(hasText(it.getString("status")) and hasAnySibling(hasText(it.getString("tracking_no")))).assertExists()
        }
    }

    @Test
    fun profileAndNotificationsShowPortalDataOrItsFailure() {
        loginToDashboard()
        rule.onNodeWithContentDescription("Profile").performClick()
        // The dialog is dismissed before its text is read, so the later clicks reach the screen;
        // message() still reads from the same dialog object.
        val profile = dialog("Profile").apply { dismiss() }.message()
        listOf("Name: Amina Juma", "Username: amina", "Email: amina@cargo.example", "Role: Operations", "Branch: Muscat")
            .forEach { assertTrue(profile, it in profile) }

        rule.onNodeWithContentDescription("Notifications").performClick()
        val notices = dialog("Notifications").apply { dismiss() }.message()
        // indexOf gives -1 when text is missing, so requiring the first notice's index to lie in 0
        // until the second's means both notices are present and the first comes earlier.
        assertTrue(notices, notices.indexOf("Shipment SC-1004 arrived") in 0 until notices.indexOf("Warehouse closed Friday"))
        // This notice must be filtered out of the user's list.
        assertFalse(notices, "Account created" in notices)

        portal.stop()
        rule.onNodeWithContentDescription("Profile").performClick()
        // With the portal down, the Profile dialog must show something other than the profile
        // lines.
        assertFalse(dialog("Profile").message().startsWith("Name:"))
    }

    @Test
    fun pushTokensAreStoredForTheUserAndRemoved() {
        loginToDashboard()
        ApiClient.registerPushToken("device-1")
        waitUntil { portal.tokens["device-1"] == "amina" }
        ApiClient.unregisterPushToken("device-1")
        waitUntil { "device-1" !in portal.tokens }

        var answered = false
        // A blank token must reach neither the callback nor the portal. waitForIdle lets pending
        // work finish before both are checked, and the token map must be empty again after
        // device-1 was removed.
        ApiClient.registerPushToken("  ") { _, _ -> answered = true }
        rule.waitForIdle()
        assertFalse(answered)
        assertEquals(emptyMap<String, String>(), synchronized(portal) { portal.tokens.toMap() })
    }
}
