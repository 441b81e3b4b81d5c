package com.obtavio.enterprise

import android.app.AlertDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import portal.Portal

const val TALL = "w411dp-h1400dp"

/**
 * Runs MainActivity against a fresh portal stand-in, as the start does. Screens taller than the
 * default one get a tall-screen qualifier on their class; the payments dialog cannot have one
 * (a Compose dialog with a text field never idles under Robolectric with size qualifiers).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val portal = Portal()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun startPortal() {
        System.setProperty("obtavio.api", portal.start())
        System.clearProperty("obtavio.scan")
    }

    @After
    fun stopPortal() = portal.stop()

    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { synchronized(portal) { condition() } }

    fun login(user: String = "amina", password: String = "cargo123", remember: Boolean = false) {
        rule.onNodeWithText("Username").performTextInput(user)
        rule.onNodeWithText("Password").performTextInput(password)
        if (remember) rule.onNodeWithText("Remember me").performClick()
        rule.onNodeWithText("Login").performClick()
    }

    /** Logs in and waits until the dashboard has shown what the portal gave it. */
    fun loginToDashboard(user: String = "amina", password: String = "cargo123") {
        login(user, password)
        waitUntil { rule.activity.cachedShipments != null && rule.activity.cachedDashboardStats != null }
        waitFor("TRK1006")
    }

    /** The latest framework dialog once it shows with this title. */
    fun dialog(title: String): AlertDialog {
        // Polled with real pauses: the compose rule's waitUntil missed framework dialogs here.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } != true) {
            check(System.currentTimeMillis() < deadline) { "no dialog titled $title" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    fun AlertDialog.message() = shadowOf(this).message.toString()
}
