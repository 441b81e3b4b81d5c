/*
 * Covers the login flow against the portal: a good login, a refused password, whether a session
 * survives recreating the activity, logout, and a session the portal has dropped. Each test drives
 * the UI and then checks the screen text, the activity's caches or the portal's session map.
 */
package com.obtavio.enterprise

import android.app.AlertDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = TALL)
class LoginTest : AppTest() {
    @Test
    fun seedUserReachesDashboard() {
        loginToDashboard()
        rule.onNodeWithText("Amina Juma").assertExists()
        rule.onNodeWithText("Online").assertExists()
    }

    @Test
    fun wrongPasswordShowsPortalMessageAndStays() {
        login(password = "wrong")
        waitFor("Username au password si sahihi")
        rule.onNodeWithText("Remember me").assertExists()
        // A refused login must leave no dashboard data cached.
        assertNull(rule.activity.cachedDashboardStats)
    }

    @Test
    fun onlyRememberedSessionOpensDashboardInNewActivity() {
        loginToDashboard()
        // After a login without Remember me, recreating the activity must land back on the login
        // screen.
        rule.activityRule.scenario.recreate()
        waitFor("Remember me")

        login(remember = true)
        waitFor("Recent Shipments")
        rule.activityRule.scenario.recreate()
        waitFor("TRK1006")
        rule.onNodeWithText("Amina Juma").assertExists()
    }

    @Test
    fun logoutAfterConfirmReturnsToLoginAndEndsPortalSession() {
        loginToDashboard()
        rule.onNodeWithContentDescription("Logout").performClick()
        dialog("Logout").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("Remember me")
        // Logout must also end the session on the portal side, so the test polls until that map is
        // empty.
        waitUntil { portal.sessions.isEmpty() }
        assertNull(rule.activity.cachedShipments)
    }

    @Test
    fun unauthorisedAnswerOpensLogin() {
        loginToDashboard()
        // Clearing the portal's sessions makes the next call unauthenticated. The app must then
        // return to login and still put the portal's message in the Profile dialog.
        synchronized(portal) { portal.sessions.clear() }
        rule.onNodeWithContentDescription("Profile").performClick()
        waitFor("Remember me")
        assertEquals("Unauthenticated", dialog("Profile").message())
    }
}
