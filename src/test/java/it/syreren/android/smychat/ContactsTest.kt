/*
 * Robolectric tests for the contacts screen, which is reached from the new-direct menu item on the
 * directs tab, and for what a tap on a contact opens. Each test signs in through an `AppHost` and
 * then calls `openContacts` on the returned activity. The first test covers a contact with no
 * direct, where the tap creates a direct on the server and opens its chat. The second covers a
 * contact that already has a direct, and it recreates the activity first. The third points the
 * web-service URL system property at a local server that answers 500, then checks the error toast
 * and a retry.
 */
package it.syreren.android.smychat

import androidx.appcompat.widget.SearchView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** The contacts (ContactsFragment) from the directs' plus action, and a new direct. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * Taps tab index 1 and lets 300 ms of host time run, then clicks the new-direct action. It
     * waits until the top fragment is a `ContactsFragment` and returns it cast.
     */
    private fun openContacts(host: AppHost, main: MainActivity): ContactsFragment {
        main.tapTab(1)
        host.advance(300)
        main.clickMenu(R.id.action_new_direct)
        host.waitUntil("the contacts") { main.shown is ContactsFragment }
        return main.shown as ContactsFragment
    }

    @Test
    fun contactWithoutDirectGetsANewDirect() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            host.waitUntil("the directs") { main.page<DirectsFragment>().list.rows().size == 1 }
            val contacts = openContacts(host, main)
            // The full list holds three rows in this order; the search below narrows it to one.
            host.waitUntil("the contacts") { contacts.list.rows() == listOf("Laura Bianchi", "Giulia Verdi", "Paolo Neri") }
            // With submit set to false, the list filters as the text is typed. A lowercase query
            // still matches a capitalised name.
            contacts.requireView().findViewById<SearchView>(R.id.searchView).setQuery("giu", false)
            host.waitUntil("the search") { contacts.list.rows() == listOf("Giulia Verdi") }
            host.advance(1000)

            contacts.list.tap("Giulia Verdi")
            host.waitUntil("the new direct's chat") { main.shown is ChatFragment }
            // Reads from the server the id of the direct between u1 and u3 that the tap created.
            val direct = host.server.getDirectId("u1", "u3")
            // Comparing pairs lets one assertion check both the opened chat's group id and the
            // action bar title.
            assertEquals(direct to "Giulia Verdi", (main.shown as ChatFragment).currentChatGroup.groupId to main.barTitle)

            // Going back returns to the tabs, where the new direct must show up as a row.
            main.onBackPressed()
            host.waitUntil("the new direct in the list") { main.page<DirectsFragment>().list.rows().contains("Giulia Verdi") }
            assertEquals("Chats", main.barTitle)
        }
    }

    @Test
    fun contactWithDirectOpensIt() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            host.waitUntil("the directs") { main.page<DirectsFragment>().list.rows().size == 1 }
            val contacts = openContacts(host, main)
            host.waitUntil("the contacts") { contacts.list.rows().size == 3 }
            // Rotated: the contacts show again and a tap still opens the direct
            main.recreate()
            host.pump()
            // The old `main` reference now points at the destroyed activity, so the recreated one
            // is taken from `host.top`.
            val rotated = host.top as MainActivity
            // The safe cast lets the wait keep polling while the restored fragments are not yet on
            // top.
            host.waitUntil("the contacts again") { (rotated.shown as? ContactsFragment)?.list?.rows()?.size == 3 }
            host.advance(1000)
            rotated.shown.list.tap("Laura Bianchi")
            host.waitUntil("Laura's chat") { rotated.shown is ChatFragment }
            // "d1" is the direct that already exists, so the tap opens it instead of creating a
            // new one.
            assertEquals("d1", (rotated.shown as ChatFragment).currentChatGroup.groupId)
            // The contacts fragment is gone from the fragment manager, not just covered by the
            // chat.
            assertTrue(rotated.supportFragmentManager.fragments.none { it is ContactsFragment })
        }
    }

    @Test
    fun serverFailureShowsErrorRetrievingData() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            // Port 0 lets the system pick a free port, which is read back for the URL below.
            val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // Every request on any path gets status 500 with no body (length -1), and the exchange
            // is then closed.
            failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            failing.start()
            val failingUrl = "http://127.0.0.1:${failing.address.port}"
            try {
                System.setProperty("smychat.webServiceUrl", failingUrl)
                val contacts = openContacts(host, main)
                // `shownToastCount` counts the toasts of the whole test, so 1 here and 2 later
                // mark each failure.
                host.waitUntil("the error") { ShadowToast.shownToastCount() == 1 }
                assertEquals(host.app.getString(R.string.error_retrieving_data), ShadowToast.getTextOfLatestToast())

                // A new direct that fails leaves the contacts; the next tap tries again
                main.onBackPressed()
                // The real server's URL is restored so that the reopened contacts list can load.
                System.setProperty("smychat.webServiceUrl", host.server.httpUrl)
                host.advance(1000)
                val again = openContacts(host, main)
                host.waitUntil("the contacts") { again.list.rows().size == 3 }
                host.advance(1000)
                // The URL is switched to the failing server only after the list has loaded, so
                // only the new-direct request fails.
                System.setProperty("smychat.webServiceUrl", failingUrl)
                again.list.tap("Giulia Verdi")
                host.waitUntil("the error") { ShadowToast.shownToastCount() == 2 }
                assertEquals(host.app.getString(R.string.error_retrieving_data), ShadowToast.getTextOfLatestToast())
                // A failed new direct leaves the contacts on top. The tap that follows, against
                // the real server, opens the chat.
                assertTrue(main.shown is ContactsFragment)

                System.setProperty("smychat.webServiceUrl", host.server.httpUrl)
                again.list.tap("Giulia Verdi")
                host.waitUntil("the new direct's chat") { main.shown is ChatFragment }
            } finally {
                // Runs even when an assertion fails. A delay of 0 stops the server without waiting
                // for open exchanges.
                failing.stop(0)
            }
        }
    }
}
