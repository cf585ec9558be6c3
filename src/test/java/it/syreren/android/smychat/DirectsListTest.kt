/*
 * Robolectric tests for the directs list, read through `rows()` as "name|unread|last message".
 * Each `Peer` acts as another user and sends over the realtime channel, and the list is expected
 * to update live. `soundsPlayed` records every media source the app sets, so it must be called
 * before any sound it should catch. The tests cover new directs and re-sorting, the incoming sound
 * and its absence while a chat is open, and the stored lists shown after the server stops.
 */
package it.syreren.android.smychat

import androidx.appcompat.widget.SearchView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The direct chats list (DirectsFragment). */
@RunWith(RobolectricTestRunner::class)
class DirectsListTest {
    /**
     * The existing direct's row as it shows right after sign-in, with two unread messages.
     */
    private val laura = "Laura Bianchi|2|Ciao Laura, certo"

    /** The sounds the app plays, as Robolectric's player is asked for them. */
    private fun soundsPlayed() = ArrayList<DataSource>().also { played ->
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource -> played.add(source); ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /**
     * The URI of the raw message-in sound. `in played` relies on `DataSource` equality to find it.
     */
    private fun messageIn(host: AppHost) = DataSource.toDataSource("android.resource://${host.app.packageName}/${R.raw.message_in}")

    /** Giulia opens a direct with Mario (u1) and writes in it; the direct's id. */
    private fun Peer.newDirectWithMario(text: String) =
        call("/newDirect", JSONObject().put("userId", "u1")).getJSONObject("auxObject").getString("groupId").also { sendText(it, text) }

    @Test
    fun listUpdatesLiveAndPlusOpensContacts() {
        AppHost().use { host ->
            val played = soundsPlayed()
            val main = host.signIn("MROSSI", "MARIO1")
            main.tapTab(1)
            val directs = main.page<DirectsFragment>()
            host.waitUntil("the directs") { directs.list.rows() == listOf(laura) }
            assertEquals("Chats", main.barTitle)

            // The new direct goes on top with one unread message. `use` closes the peer after it
            // sends.
            Peer(host, "GVERDI", "GIULIA1").use { it.newDirectWithMario("Buongiorno Mario") }
            host.waitUntil("the new direct") { directs.list.rows() == listOf("Giulia Verdi|1|Buongiorno Mario", laura) }

            // A message in d1 moves that row back on top and raises its unread count from 2 to 3.
            Peer(host, "LBIANCHI", "LAURA1").use { it.sendText("d1", "Sei libero?") }
            host.waitUntil("Laura's row on top") { directs.list.rows() == listOf("Laura Bianchi|3|Sei libero?", "Giulia Verdi|1|Buongiorno Mario") }
            assertTrue(messageIn(host) in played)

            // An uppercase query still matches, so the search ignores case.
            directs.requireView().findViewById<SearchView>(R.id.searchView).setQuery("LAURA", false)
            host.waitUntil("the search") { directs.list.rows() == listOf("Laura Bianchi|3|Sei libero?") }

            // The plus action still opens the full contacts list while a search is active.
            main.clickMenu(R.id.action_new_direct)
            host.waitUntil("the contacts") { (main.shown as? ContactsFragment)?.list?.rows() == listOf("Laura Bianchi", "Giulia Verdi", "Paolo Neri") }
        }
    }

    @Test
    fun noIncomingSoundWhileAChatIsOpen() {
        AppHost().use { host ->
            val played = soundsPlayed()
            val main = host.signIn("MROSSI", "MARIO1")
            // The directs page is read before its tab is shown; `page` finds it among the tab
            // fragments anyway.
            val directs = main.page<DirectsFragment>()
            host.waitUntil("the directs") { directs.list.rows() == listOf(laura) }
            Peer(host, "GVERDI", "GIULIA1").use { giulia ->
                val direct = giulia.newDirectWithMario("Buongiorno Mario")
                host.waitUntil("the new direct") { directs.list.rows().size == 2 }
                main.tapTab(1)
                host.advance(300)
                directs.list.tap("Laura Bianchi")
                host.waitUntil("Laura's chat") { main.shown is ChatFragment }
                // The list is cleared so that only sounds after the chat opened are counted.
                played.clear()
                giulia.sendText(direct, "Mi senti?")
                // The other direct's row still updates, with unread 2, while a chat is open.
                host.waitUntil("Giulia's row") { directs.list.rows().first() == "Giulia Verdi|2|Mi senti?" }
            }
            // Half a second more gives a late sound time to start before the list is checked to be
            // empty.
            host.advance(500)
            assertEquals(emptyList<DataSource>(), played)
        }
    }

    @Test
    fun storedListsShowWithoutTheServer() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            host.waitUntil("the directs") { main.page<DirectsFragment>().list.rows() == listOf(laura) }
            host.advance(500)
            // With the server stopped, the signed-in activity shows its offline banner.
            host.server.stop()
            host.waitUntil("the offline banner") { main.offlineBanner.isShown }

            // A fresh `MainActivity` can only get its lists from what the earlier session stored,
            // since no server is running.
            val again = host.launch() as MainActivity
            host.waitUntil("the stored directs") { again.page<DirectsFragment>().list.rows() == listOf(laura) }
            // The groups page is filled from storage too, in the same row format.
            assertEquals(listOf("Assistenza Pressa P-200|1|Filtro sostituito, tutto ok", "Produzione|1|Turno di sabato confermato"),
                again.page<GroupsFragment>().list.rows())
        }
    }
}
