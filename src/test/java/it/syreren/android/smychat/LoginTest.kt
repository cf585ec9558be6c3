/*
 * Drives the login screen end to end through AppHost against the stub chat server. A sign-in
 * upper-cases and remembers the username and keeps only a hashed password. A different user
 * signing in replaces the stored last user and drops the previous user's chats. Failures stay on
 * LoginActivity: a rejected password shows one toast, and a realtime server that does not know the
 * token shows one warning and leaves the socket unusable. A screen recreated mid sign-in is left
 * untouched when the attempt ends late. Register and privacy are checked by the URLs of the
 * intents they send out.
 */
package it.syreren.android.smychat

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.stubs.server.ChatServer
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import it.syreren.android.smychat.webSocketManager.WebSocketManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale

/** The login screen. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Reads the current text of the EditText [id] on the top activity; top is forced non-null, so
     * this throws when no activity is on top.
     */
    private fun text(host: AppHost, id: Int) = host.top!!.findViewById<EditText>(id).text.toString()

    /** Taps the view [id] as a user can: only when the screen shows it and no dialog covers it. */
    private fun tapShown(host: AppHost, id: Int) {
        // The resource entry name (for example btnRegister) is what the screen dump is searched
        // for, so the check and the click refer to the same view.
        val name = host.app.resources.getResourceEntryName(id)
        // The trailing space after the name stops one id from matching a longer id that starts
        // with the same name. The whole dump goes into the failure message, so a missing button
        // shows what the screen held instead.
        assertTrue("$name not shown:\n${host.screen()}", host.dialog == null && host.screen().contains("#$name "))
        host.top!!.findViewById<View>(id).performClick()
        // The host is pumped after the click, before the caller checks its effects.
        host.pump()
    }

    @Test
    fun loginIsUpperCasedRememberedAndAnotherUserWipesTheLast() {
        AppHost().use { host ->
            host.signIn("lbianchi", "laura1")
            assertEquals("LBIANCHI", WebServiceManager.sharedInstance.currentUser!!.username)
            // Waiting until direct chat d2 is stored makes the later check that it is gone
            // meaningful.
            host.waitUntil("her directs stored") { DataManager.getAllUChatGroups().any { it.groupId == "d2" } }

            // Her session ends on the server; the socket is refused on reconnect and login shows again.
            host.endSessionOnServer()
            // The restart makes the app reconnect; with the session ended the socket is refused,
            // and the app falls back to LoginActivity.
            host.server.restart()
            host.waitUntil("the login screen") { host.top is LoginActivity }
            // The username field comes back prefilled with the remembered, upper-cased name.
            assertEquals("LBIANCHI", text(host, R.id.txtUsername))
            // Her password is kept as the hash the server takes, never as typed (StartTest logs in with it)
            assertFalse(host.app.getSharedPreferences("UserPreferences", 0).all.containsValue("LAURA1"))

            host.signIn("MROSSI", "MARIO1")
            // u1 is the id the server gives this second account (ProfileTest reads the same id for
            // it), so the stored last-user id has moved to the new user.
            assertEquals("u1", DataManager.retrieveLastLoggedUserId(host.app))
            // Switching user wipes the previous user's groups, so the first user's d2 is gone.
            assertFalse(DataManager.getAllUChatGroups().any { it.groupId == "d2" })
        }
    }

    @Test
    fun aPasswordKeptAsTypedByAnEarlierVersionStillLogsIn() {
        AppHost().use { host ->
            host.app.getSharedPreferences("UserPreferences", 0).edit().putString("password", "MARIO1").commit()
            host.signIn("MROSSI", "MARIO1")
            assertFalse(host.app.getSharedPreferences("UserPreferences", 0).all.containsValue("MARIO1"))
        }
    }

    @Test
    fun wrongPasswordOrRefusedSocketStaysOnLogin() {
        AppHost().use { host ->
            shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            host.launch()
            host.waitUntil("the login screen") { host.top is LoginActivity }
            host.top!!.findViewById<EditText>(R.id.txtUsername).setText("MROSSI")
            host.top!!.findViewById<EditText>(R.id.txtPassword).setText("WRONG")
            host.top!!.findViewById<View>(R.id.btnLogin).performClick()
            host.waitUntil("the error") { ShadowToast.getLatestToast() != null }
            assertEquals(host.app.getString(R.string.error_retrieving_access_token), ShadowToast.getTextOfLatestToast())
            // Exactly one toast has been shown, so the failure is not reported twice.
            assertEquals(1, ShadowToast.shownToastCount())
            assertTrue(host.top is LoginActivity)
            // The activity indicator is hidden again after the failed attempt.
            assertEquals(View.GONE, host.top!!.findViewById<View>(R.id.activityIndicator).visibility)

            // The realtime server does not know the token: no user comes back, the socket is closed.
            val other = ChatServer.start(0, 0)
            System.setProperty("smychat.webSocketUrl", other.wsUrl)
            host.top!!.findViewById<EditText>(R.id.txtPassword).setText("MARIO1")
            host.top!!.findViewById<View>(R.id.btnLogin).performClick()
            host.waitUntil("the warning") { host.dialog != null }
            host.advance(2_000)
            // The screen dump is the failure message, so a wrong screen shows what was on it.
            assertTrue(host.screen(), host.top is LoginActivity && host.screen().contains("Error connecting to SmyChatServer"))
            // Even after advancing the host, only one dialog has been shown for the refused
            // socket.
            assertEquals(1, ShadowDialog.getShownDialogs().size)
            // With the socket closed, sendMessage returns false.
            assertFalse(WebSocketManager.sharedInstance.sendMessage(ByteArray(1)))
            other.stop()

            // The screen is recreated (rotation) while the realtime sign-in waits; the sign-in's late end leaves the new screen as it is
            val port = ServerSocket(0).use { it.localPort }
            // This server accepts the connection but never answers, so the realtime sign-in stays
            // waiting.
            val silent = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
                override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
                override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
                override fun onMessage(conn: WebSocket, message: String?) {}
                override fun onError(conn: WebSocket?, ex: Exception?) {}
                override fun onStart() {}
            }
            silent.start()
            System.setProperty("smychat.webSocketUrl", "ws://127.0.0.1:$port")
            // Dismisses the warning from the previous attempt, so the final no-dialog check
            // concerns only this attempt.
            host.dialog!!.dismiss()
            host.top!!.findViewById<View>(R.id.btnLogin).performClick()
            // Waits until the app's socket has reached the silent server, so the recreate happens
            // during the sign-in.
            host.waitUntil("the sign-in") { silent.connections.isNotEmpty() }
            host.top!!.recreate()
            host.pump()
            // Stopping the server ends the pending sign-in, which began on the old screen; the
            // advance lets that late end run.
            silent.stop()
            host.advance(1000)
            assertTrue(host.screen(), host.top is LoginActivity && host.dialog == null)
        }
    }

    @Test
    fun registerAndPrivacyOpenTheirUrls() {
        // Saved so the finally block restores the JVM default locale for later tests.
        val locale = Locale.getDefault()
        AppHost().use { host ->
            // A browser on the device
            val browser = ComponentName("browser", "browser.Browser")
            shadowOf(host.app.packageManager).addActivityIfNotPresent(browser)
            shadowOf(host.app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
            shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            host.launch()
            host.waitUntil("the login screen") { host.top is LoginActivity }
            tapShown(host, R.id.btnRegister)
            tapShown(host, R.id.btnPrivacy)
            try {
                Locale.setDefault(Locale.ITALIAN)
                // Restarts the app under the Italian default locale, so the privacy page is
                // requested with lang=it.
                host.newProcess()
                host.launch()
                host.waitUntil("the login screen") { host.top is LoginActivity }
                tapShown(host, R.id.btnPrivacy)
            } finally {
                Locale.setDefault(locale)
            }
            // Three outside intents in tap order: register, then privacy in English, then privacy
            // in Italian. Only the lang parameter follows the default locale.
            assertEquals(listOf("http://www.company.example/profilo/registration-request?IdSubjectInput=10648",
                "https://www.company.example/profilo/app-privacy?lang=en", "https://www.company.example/profilo/app-privacy?lang=it"),
                host.outsideIntents.map { it.dataString })
        }
    }
}
