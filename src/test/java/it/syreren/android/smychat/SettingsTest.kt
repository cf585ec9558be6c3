/*
 * Drives the settings screen of a hosted app under Robolectric. Each test signs in, selects the
 * third tab and taps the settings action, then works on the settings view that is returned. A
 * logout is a click on the logout button followed by confirming the alert dialog. Tests then check
 * which activity is on top, and start a new process and launch again to see whether the stored
 * login survives. A failing web service is wrapped around the logout to test the error path, and
 * the main tabs count as shown only while their fragment is resumed.
 */
package it.syreren.android.smychat

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.realtime.RealtimeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings reached from the profile tab: version, permissions, logout. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** Signs in as Mario and opens the settings from the profile tab. */
    private fun AppHost.openSettings(): View {
        val main = signIn("MROSSI", "MARIO1")
        // getTabAt returns null for an index past the last tab, hence the !!; index 2 selects the
        // third tab before the settings action is tapped.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        tapMenu(R.id.action_goto_settings)
        // The fragment is found by its tag, and requireView throws if its view is not created yet.
        return main.supportFragmentManager.findFragmentByTag("settingsFragment")!!.requireView()
    }

    /** Taps logout and answers yes. */
    private fun AppHost.logout(settings: View) {
        settings.findViewById<View>(R.id.btnLogout).performClick()
        // The pump lets the confirmation dialog appear before dialog is read and cast to
        // AlertDialog.
        pump()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The null-safe chain yields false when the top activity is not a MainActivity or the tab
     * fragment is absent, and also when the fragment exists but is not resumed.
     */
    private fun AppHost.mainTabsShow() = (top as? MainActivity)?.supportFragmentManager?.findFragmentByTag("mainTabFragment")?.isResumed == true

    @Test
    fun logoutShowsTheLoginAndLaunchingAgainDoesNotLogIn() {
        AppHost().use { host ->
            val settings = host.openSettings()
            assertEquals("V1.3.3", settings.findViewById<TextView>(R.id.lblVersion).text.toString())
            host.logout(settings)
            host.waitUntil("the login screen") { host.top is LoginActivity }
            assertEquals("MROSSI", host.top!!.findViewById<TextView>(R.id.txtUsername).text.toString())
            // After logout the username field keeps its value while the password field is empty.
            assertEquals("", host.top!!.findViewById<TextView>(R.id.txtPassword).text.toString())
            host.waitUntil("the socket closed") { !RealtimeManager.sharedInstance.isConnected }
            assertTrue(DataManager.getAllUChatGroups().isEmpty())

            // A new process plus a launch shows what outlives a restart: the login screen returns
            // with no password, so the app does not sign in by itself.
            host.newProcess()
            host.launch()
            host.waitUntil("the login screen again") { host.top is LoginActivity }
            assertEquals("", host.top!!.findViewById<TextView>(R.id.txtPassword).text.toString())
        }
    }

    @Test
    fun failedLogoutKeepsTheUserIn() {
        AppHost().use { host ->
            val settings = host.openSettings()
            host.webServiceFailing {
                host.logout(settings)
                // The wait stays inside webServiceFailing, so the error dialog it waits for comes
                // from the failed logout call.
                host.waitUntil("the error") { host.dialogMessage == host.app.getString(R.string.error_logging_out) }
            }
            // After the failure the main screen stays on top, and a restart still opens on the
            // main tabs, so the stored login is kept.
            assertTrue(host.top is MainActivity)
            host.newProcess()
            host.launch()
            host.waitUntil("the main tabs") { host.mainTabsShow() }
        }
    }

    @Test
    fun leavingTheSettingsBeforeTheLogoutAnswersKeepsTheAppRunning() {
        AppHost().use { host ->
            val settings = host.openSettings()
            host.webServiceFailing(500) {
                host.logout(settings)
                host.pump()
                (host.top as MainActivity).onBackPressed()
                host.advance(1000)
            }
            assertTrue(host.mainTabsShow())
        }
    }

    @Test
    fun permissionsButtonOpensThePermissions() {
        AppHost().use { host ->
            host.openSettings().findViewById<View>(R.id.btnPermissions).performClick()
            host.waitUntil("the permissions screen") { host.top is PermissionsActivity }
        }
    }
}
