package it.syreren.android.smychat

import android.Manifest
import android.view.View
import android.widget.EditText
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start from the launcher, with and without a stored login. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun mainTabs(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<MainTabFragment>()

    @Test
    fun freshInstallLogsInThenReopensOnMainTabs() {
        AppHost().use { host ->
            val splash = host.launch() as MainActivity
            host.advance(1_500)
            assertTrue(host.screen(), host.top === splash && splash.splashView.isShown)
            host.waitUntil("the login screen") { host.top is LoginActivity }
            host.signIn("MROSSI", "MARIO1")

            // The user leaves the app and opens it again; the process lives on.
            host.top!!.finish()
            host.pump()
            val main = host.launch() as MainActivity
            assertEquals(View.GONE, main.splashView.visibility)
            assertEquals(1, mainTabs(main).size)
            assertEquals("MROSSI", WebServiceManager.sharedInstance.currentUser!!.username)

            // A recreated main screen (rotation) keeps its observer id and its one main screen.
            val id = MainActivity::class.java.getDeclaredField("realtimeObserverSenderId").apply { isAccessible = true }
            val senderId = id.get(main)
            main.recreate()
            host.pump()
            val recreated = host.top as MainActivity
            assertTrue(recreated !== main)
            assertEquals(senderId, id.get(recreated))
            assertEquals(1, mainTabs(recreated).size)
        }
    }

    @Test
    fun storedLoginStartsOnMainTabsOrAsksForPermissions() {
        AppHost().use { host ->
            host.signIn("MROSSI", "MARIO1")

            // A new process with the stored user: splash, then the main tabs and the socket signed in.
            host.newProcess()
            host.launch()
            host.waitUntil("the main tabs") { (host.top as? MainActivity)?.let { mainTabs(it).isNotEmpty() } == true }
            host.waitUntil("the socket sign-in") { RealtimeManager.sharedInstance.isConnected }
            assertEquals("MROSSI", WebServiceManager.sharedInstance.currentUser!!.username)

            // Rotated during the splash: the recreated screen goes on to the main tabs.
            host.newProcess()
            host.launch().recreate()
            host.pump()
            host.waitUntil("the main tabs after the rotation") { (host.top as? MainActivity)?.let { mainTabs(it).isNotEmpty() } == true }

            // Without the notifications permission the start warns and opens the permissions screen.
            host.newProcess()
            shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            host.launch()
            host.waitUntil("the permissions warning") { host.dialog != null }
            assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.permissions_hint)))
            host.dialog!!.dismiss()
            host.waitUntil("the permissions screen") { host.top is PermissionsActivity }
            assertEquals("u1", DataManager.retrieveLastLoggedUserId(host.app))
        }
    }

    @Test
    fun storedLoginWithATokenEndedOnTheServerReturnsToLogin() {
        AppHost().use { host ->
            host.signIn("PNERI", "PAOLO1")
            host.endSessionOnServer()

            // A new start: the socket refuses the stored token, the app's reconnect hears it and logs out.
            host.newProcess()
            host.launch()
            host.waitUntil("the main screen") { host.top is MainActivity }
            host.waitUntil("the login screen", 30_000) { host.top is LoginActivity }
            host.advance(2_000)
            assertTrue(host.screen(), host.top is LoginActivity && !RealtimeManager.sharedInstance.isConnected)
            assertEquals("PNERI", host.top!!.findViewById<EditText>(R.id.txtUsername).text.toString())
            // The remembered password logs in again, and the user stays in: no reconnect with the
            // ended token follows.
            host.top!!.findViewById<View>(R.id.btnLogin).performClick()
            host.waitUntil("the main tabs") { (host.top as? MainActivity)?.let { mainTabs(it).isNotEmpty() } == true }
            host.advance(16_000)
            assertTrue(host.screen(), host.top is MainActivity && RealtimeManager.sharedInstance.isConnected)
        }
    }
}
