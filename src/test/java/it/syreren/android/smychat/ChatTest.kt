/*
 * Robolectric tests of the chat conversation, with AppHost driving the app as the signed-in user
 * against the stub chat server, and a Peer acting as a second user who sends and awaits realtime
 * frames. The screen is read through the ChatScreen helpers, such as rows, write and isPending.
 * The stub server's records are read through getMessages and getGroupMember. The private exchange
 * helper checks one round trip, from the pending mark through the peer's receipt and the ack to
 * the reply. The first test runs that exchange in a group and in a direct chat, then checks that
 * the history survives a new process.
 */
package it.syreren.android.smychat

import android.view.View
import android.widget.TextView
import android.widget.AbsListView
import android.widget.EditText
import it.syreren.android.smychat.realtime.RealtimeMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat conversation (ChatFragment). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** Mario writes to Laura and Laura answers in the open chat [groupId], each seeing the other's message live. */
    private fun exchange(host: AppHost, chat: ChatFragment, laura: Peer, groupId: String, mine: String, hers: String) {
        chat.write(mine)
        // Before the server's ack: the new last row, as the list draws it
        val drawn = chat.list.adapter.let { it.getView(it.count - 1, null, chat.list) }
        assertEquals(mine, drawn.findViewById<TextView>(R.id.lblMessage).text.toString())
        assertEquals(View.VISIBLE, drawn.findViewById<View>(R.id.lblPending).visibility)
        val sent = laura.await(10) { it.getJSONObject("AuxData").getJSONObject("chatMessage").optString("message") == mine }
        // The groupId in the frame the peer received shows that the message went to the open chat,
        // not just that it arrived somewhere.
        assertEquals(groupId, sent.getJSONObject("AuxData").getJSONObject("chatMessage").getString("groupId"))
        // The ack is awaited both on the last row and on the pending mark, since the row shows
        // before the ack arrives.
        host.waitUntil("the ack") { chat.rows().last() == mine && !chat.isPending(mine) }
        laura.sendText(groupId, hers)
        host.waitUntil("Laura's answer") { chat.rows().last() == hers }
    }

    @Test
    fun twoUsersExchangeMessagesInAGroupAndADirectAndTheHistoryStays() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
                // A fresh sign-in shows the new-messages divider above the single message stored
                // on the server for this group.
                host.waitUntil("the history") { chat.rows() == listOf("(new)", "Turno di sabato confermato") }
                exchange(host, chat, laura, "g2", "Ciao Laura", "Ciao Mario")

                val main = chat.requireActivity() as MainActivity
                main.onBackPressed()
                // Tab 1 holds the direct chats.
                main.tapTab(1)
                host.advance(1000)
                host.waitUntil("the directs") { main.page<DirectsFragment>().list.childCount == 1 }
                main.page<DirectsFragment>().list.tap("Laura Bianchi")
                host.waitUntil("the direct") { (main.shown as? ChatFragment)?.rows()?.lastOrNull() == "Ciao Laura, certo" }
                exchange(host, main.shown as ChatFragment, laura, "d1", "Hai letto?", "Sì, grazie")

                // The app starts again with the stored login; the chat shows what was said
                host.newProcess()
                host.launch()
                host.waitUntil("the groups") { (host.top as? MainActivity)?.supportFragmentManager?.findFragmentByTag("mainTabFragment")?.isResumed == true && (host.top as MainActivity).page<GroupsFragment>().list.childCount == 2 }
                val again = host.top as MainActivity
                again.page<GroupsFragment>().list.tap("Produzione")
                // The chat opens at the bottom, where the two messages just exchanged are among
                // the last three rows.
                host.waitUntil("the last read messages") { (again.shown as? ChatFragment)?.rows()?.takeLast(3)?.filter { it.startsWith("Ciao") } == listOf("Ciao Laura", "Ciao Mario") }
                (again.shown as ChatFragment).list.setSelection(0)
                host.waitUntil("the older ones above") { (again.shown as ChatFragment).rows().first() == "Turno di sabato confermato" }
            }
        }
    }

    @Test
    fun storedMessagesShowFirstThenTheSyncBringsNewAndDeletedOnes() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
                host.waitUntil("the history") { chat.rows() == listOf("(new)", "Turno di sabato confermato") }
                val main = chat.requireActivity() as MainActivity
                main.onBackPressed()
                // While Mario is away, Laura deletes her message and writes a new one
                laura.send(RealtimeMessage.MessageType.DeleteChatMessage.value, JSONObject().put("messageId", "m6"))
                // Each change is awaited on the peer's socket, so the server holds both before the
                // app opens the chat again.
                laura.await(RealtimeMessage.MessageType.DeleteChatMessage.value)
                laura.sendText("g2", "Turno di domenica annullato")
                laura.await(RealtimeMessage.MessageType.NewChatMessage.value)
                host.advance(1000)

                // Without the web service the chat shows what it stored
                host.webServiceFailing {
                    main.page<GroupsFragment>().list.tap("Produzione")
                    host.waitUntil("the stored messages") { (main.shown as? ChatFragment)?.rows()?.contains("Turno di sabato confermato") == true }
                    assertFalse("Turno di domenica annullato" in (main.shown as ChatFragment).rows())
                    // The chat is closed inside the block, so it is not open when the failing
                    // server stops and the real address comes back.
                    main.onBackPressed()
                    host.advance(1000)
                }
                main.page<GroupsFragment>().list.tap("Produzione")
                // With the web service back, the sync replaces the deleted message with its
                // placeholder and appends the new one. The filter drops the divider and the other
                // rows.
                host.waitUntil("the synced messages") { (main.shown as? ChatFragment)?.rows()?.filter { it == "(deleted)" || it.startsWith("Turno") } == listOf("(deleted)", "Turno di domenica annullato") }

                // Leaving at once, before the stored messages are read, leaves the groups as they were
                main.onBackPressed()
                host.advance(1000)
                main.page<GroupsFragment>().list.tap("Produzione")
                // Committing the transaction at once lets the back press land before the chat has
                // read its stored messages.
                main.supportFragmentManager.executePendingTransactions()
                main.onBackPressed()
                host.advance(1000)
                assertTrue(main.shown is MainTabFragment)
            }
        }
    }

    @Test
    fun typingShowsOnBothSidesAndAnEmptyTextIsNotSent() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                val chat = host.openChat("MROSSI", "MARIO1", "Assistenza Pressa P-200")
                val typers = { frame: JSONObject -> frame.getJSONObject("AuxData").getJSONArray("typers").toString() }
                // Observing g1 makes the server answer with a TypersUpdate. That update is
                // consumed here, so the next await gets the one caused by typing.
                laura.send(RealtimeMessage.MessageType.ObserveEvent.value, JSONObject().put("groupId", "g1").put("eventType", 100))
                laura.await(RealtimeMessage.MessageType.TypersUpdate.value)

                chat.requireView().findViewById<EditText>(R.id.txtMessage).setText("Sto")
                // Typing, without sending, reports the signed-in user as u1, the id the server's
                // member records use for that user.
                assertEquals("[\"u1\"]", typers(laura.await(RealtimeMessage.MessageType.TypersUpdate.value)))
                laura.send(RealtimeMessage.MessageType.UpdateTyper.value, JSONObject().put("groupId", "g1").put("isTyping", true))
                host.waitUntil("Laura typing") { chat.requireView().findViewById<View>(R.id.typersView).isShown }
                // Mario's own typing is not counted
                assertEquals("1", chat.requireView().findViewById<TextView>(R.id.lblTypersCount).text.toString())

                val before = host.server.getMessages("g1").size
                chat.write("")
                host.advance(500)
                // Half a second gives a send time to reach the server; an unchanged count shows
                // the empty text was dropped.
                assertEquals(before, host.server.getMessages("g1").size)

                laura.send(RealtimeMessage.MessageType.UpdateTyper.value, JSONObject().put("groupId", "g1").put("isTyping", false))
                host.waitUntil("Laura stopped") { !chat.requireView().findViewById<View>(R.id.typersView).isShown }
            }
        }
    }

    @Test
    fun longChatLoadsOlderPagesAndLiveMessagesAreReadWhenSeen() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                (1..40).forEach { laura.sendText("g2", "Avviso $it") }
                // Waiting for the last of the 40 messages to come back means the server has stored
                // all of them before the chat opens.
                laura.await(RealtimeMessage.MessageType.NewChatMessage.value) { it.getJSONObject("AuxData").getJSONObject("chatMessage").getString("message") == "Avviso 40" }
                val chat = host.openChat("MROSSI", "MARIO1", "Produzione")
                val view = chat.requireView()
                // The newest page opens at its first unread message, away from the bottom
                host.waitUntil("the newest page") { chat.rows().contains("Avviso 16") }
                // The chat does not open at the bottom, so the scroll-to-bottom button shows.
                assertTrue(view.findViewById<View>(R.id.btnScrollToBottom).isShown)

                // Scrolling to the top loads the older page from the server
                shadowOf(chat.list).onScrollListener.onScrollStateChanged(chat.list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                chat.list.setSelection(5)
                host.pump()
                val loaded = chat.list.count
                chat.list.setSelection(0)
                // Reaching the top asks the server for the older page, which grows the list past
                // the count loaded so far.
                host.waitUntil("the older page") { chat.list.count > loaded }
                chat.list.setSelection(0)
                host.pump()
                assertEquals("Turno di sabato confermato", chat.rows().first())

                // A new message while away from the bottom shows the new-message view; the button brings it
                laura.sendText("g2", "Avviso 41")
                // While away from the bottom, a live message shows the new-message view instead of
                // moving the list.
                host.waitUntil("the new-message view") { view.findViewById<View>(R.id.newMessageView).isShown }
                view.findViewById<View>(R.id.btnScrollToBottom).performClick()
                host.waitUntil("the bottom") { chat.rows().last() == "Avviso 41" }
                assertFalse(view.findViewById<View>(R.id.btnScrollToBottom).isShown)
                val last = host.server.getMessages("g2").last()
                // Being seen at the bottom marks the newest message as read on the server.
                host.waitUntil("the message read") { host.server.getGroupMember("g2", "u1")["lastReadMessageId"] == last["messageId"] }
                // Its time (microseconds on the wire) comes back as the server gave it
                assertEquals(last["timestamp"], host.server.getGroupMember("g2", "u1")["lastReadMessageTimestamp"])
            }
        }
    }

    @Test
    fun anEmptyDirectSurvivesRotationAndTakesTheFirstMessage() {
        AppHost().use { host ->
            val main = host.signIn("LBIANCHI", "LAURA1")
            main.tapTab(1)
            host.advance(1000)
            host.waitUntil("the directs") { main.page<DirectsFragment>().list.indexOf("Giulia Verdi") >= 0 }
            main.page<DirectsFragment>().list.tap("Giulia Verdi")
            host.waitUntil("the direct") { (main.shown as? ChatFragment)?.isResumed == true }
            host.advance(2000)
            // Turned, the screen shows its list again, still empty
            main.recreate()
            host.pump()
            val chat = (host.top as MainActivity).shown as ChatFragment
            host.advance(1000)
            // The direct has no messages, so the recreated list must show no rows at all.
            assertEquals(emptyList<String>(), chat.rows())
            chat.write("Ciao Giulia")
            host.waitUntil("the first message") { chat.rows().lastOrNull() == "Ciao Giulia" }
        }
    }
}
