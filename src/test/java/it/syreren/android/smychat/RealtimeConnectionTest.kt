/*
 * Checks the app's realtime connection from the user's side: the server going away and coming
 * back, a token refused on reconnect, a lost message and presence updates. openChat drives the UI
 * as a user would. It selects a tab, finds the row's TextView by its text, climbs to the
 * ListView's child and clicks it, then waits for the chat fragment to resume. shownText searches
 * only views that are shown, so a text it finds is on screen and not on a hidden page. Peer
 * sessions act as the other user, sending realtime messages the app must show and awaiting the
 * ones it sends.
 */
package it.syreren.android.smychat

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import it.syreren.android.smychat.realtime.RealtimeMessage.MessageType
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RealtimeConnectionTest {
    private fun shownText(root: View, text: String): TextView? {
        // A view that isn't shown hides its whole subtree, so the search stops there.
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        // Depth-first in child order; the first match found is returned.
        if (root is ViewGroup) for (i in 0 until root.childCount) shownText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Opens the chat named [name] from the main tab [tab] (0 groups, 1 directs), as a tap on its row. */
    private fun openChat(host: AppHost, main: MainActivity, tab: Int, name: String) {
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
        host.waitUntil("the row of $name") { shownText(main.window.decorView, name) != null }
        var row: View = shownText(main.window.decorView, name)!!
        // The matching TextView sits inside the row's layout; climbing until the parent is the
        // ListView yields the row view, the direct child the click needs.
        while (row.parent !is ListView) row = row.parent as View
        val list = row.parent as ListView
        // indexOfChild counts from the first visible row, so adding firstVisiblePosition gives the
        // adapter position: the third child (index 2) with the list scrolled to 4 is position 6.
        list.performItemClick(row, list.firstVisiblePosition + list.indexOfChild(row), 0)
        host.waitUntil("the chat $name") { main.supportFragmentManager.findFragmentByTag("chatFragment")?.isResumed == true }
    }

    /**
     * A fresh UUID on each call keeps the message ids of one test from colliding.
     */
    private fun chatMessage(groupId: String, text: String) =
        JSONObject().put("messageId", UUID.randomUUID().toString()).put("groupId", groupId).put("messageType", 0).put("message", text)

    @Test
    fun serverRestartShowsThenHidesTheOfflineBannerAndTheChatKeepsWorking() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            openChat(host, main, 0, "Produzione")
            assertFalse(main.offlineBanner.isShown)
            // Stopping the server drops the connection, which must bring up the banner.
            host.server.stop()
            host.waitUntil("the offline banner") { main.offlineBanner.isShown }
            host.server.restart()
            // Reconnects after a random back-off of at most 15 s
            host.waitUntil("the offline banner hidden", 20_000) { !main.offlineBanner.isShown }
            // Laura connects only after the reconnect, so her message can reach the app only over
            // the new connection.
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                laura.send(MessageType.SendChatMessage.value, chatMessage("g2", "Ci sei ancora?"))
                host.waitUntil("Laura's message in the chat") { shownText(main.window.decorView, "Ci sei ancora?") != null }
                main.findViewById<EditText>(R.id.txtMessage).setText("Sì, di nuovo in linea")
                main.findViewById<View>(R.id.btnSendMessage).performClick()
                // The reply must reach Laura as NewChatMessage with the typed text, showing that
                // sending works again after the reconnect.
                laura.await(MessageType.NewChatMessage.value) { it.getJSONObject("AuxData").getJSONObject("chatMessage").optString("message") == "Sì, di nuovo in linea" }
            }
        }
    }

    @Test
    fun aTokenRefusedOnReconnectReturnsToLogin() {
        AppHost().use { host ->
            host.signIn("MROSSI", "MARIO1")
            // The server stops accepting the token (its session ends there), then the connection drops
            host.endSessionOnServer()
            host.server.restart()
            // The refusal must put LoginActivity on top; 20 s leave room for the reconnect attempt
            // first.
            host.waitUntil("the login screen", 20_000) { host.top is LoginActivity }
        }
    }

    @Test
    fun aGapInMessageIdsIsRecovered() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            openChat(host, main, 0, "Assistenza Pressa P-200")
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                host.server.loseNextRealtimeMessage("u1")
                laura.send(MessageType.SendChatMessage.value, chatMessage("g2", "Turno spostato alle 14"))
                // Awaiting SendChatMessage on Laura's side keeps the two sends in order, so the g1
                // message follows the lost one.
                laura.await(MessageType.SendChatMessage.value)
                laura.send(MessageType.SendChatMessage.value, chatMessage("g1", "Pressa ripartita"))
                // The g1 message arrives live in the open chat, after the one that was lost, which
                // the app must then recover.
                host.waitUntil("the message in the open chat") { shownText(main.window.decorView, "Pressa ripartita") != null }
                // The message lost on the wire arrives as a live one: the popup of another chat's message
                host.waitUntil("the missed message's popup") { shownText(main.window.decorView, "Laura Bianchi: Turno spostato alle 14") != null }
            }
        }
    }

    @Test
    fun onlinersUpdateTheDirectsSubtitle() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            openChat(host, main, 1, "Laura Bianchi")
            host.advance(500)
            // Laura isn't connected yet, so the direct has no subtitle; the 500 ms let any late
            // update land first.
            assertNull(main.supportActionBar!!.subtitle)
            Peer(host, "LBIANCHI", "LAURA1").use {
                host.waitUntil("Laura online") { main.supportActionBar!!.subtitle == "online" }
            }
            // Leaving the use block closes Laura's session, which must clear the subtitle again.
            host.waitUntil("Laura offline") { main.supportActionBar!!.subtitle == null }
        }
    }
}
