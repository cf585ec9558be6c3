/*
 * Signs in as a user with unread chats and walks the three main tabs. Each step checks the page's
 * list, the bar title and the pager position. The dot on the chats tab appears when another user
 * sends into a direct chat and goes once that chat is opened.
 */
package it.syreren.android.smychat

import androidx.viewpager.widget.ViewPager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main tabs (MainTabFragment) with their titles, and the dot of a tab with unread chats. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    @Test
    fun tabsShowTheirPagesAndTheDotFollowsUnreadChats() {
        AppHost().use { host ->
            val main = host.signIn("GVERDI", "GIULIA1")
            val pager = main.findViewById<ViewPager>(R.id.viewpager)
            // Each row reads title|count|last message, so one expected string checks the group's
            // whole row.
            host.waitUntil("the groups list") { main.page<GroupsFragment>().list.rows() == listOf("Assistenza Pressa P-200|5|Filtro sostituito, tutto ok") }
            assertEquals("Groups", main.barTitle)
            assertFalse(main.offlineBanner.isShown)
            // The groups tab starts with a dot, the chats tab without.
            assertTrue(main.hasDot(0))
            assertFalse(main.hasDot(1))

            main.tapTab(1)
            host.waitUntil("the directs list") { main.page<DirectsFragment>().list.rows() == listOf("Laura Bianchi") }
            assertEquals("Chats" to 1, main.barTitle to pager.currentItem)

            main.tapTab(2)
            host.advance(300)
            assertEquals("Profile" to 2, main.barTitle to pager.currentItem)
            assertEquals("Giulia Verdi", main.page<ProfileFragment>().requireView().findViewById<TextView>(R.id.lblFullName).text.toString())

            // A Peer signed in as another user sends into direct chat d2 and closes, which should
            // light the dot on tab 1.
            Peer(host, "LBIANCHI", "LAURA1").use { it.sendText("d2", "Ciao Giulia") }
            host.waitUntil("the directs dot") { main.hasDot(1) }

            main.tapTab(1)
            host.advance(300)
            main.page<DirectsFragment>().list.tap("Laura Bianchi")
            // Opening the chat marks it read and clears tab 1's dot, while the groups dot on tab 0
            // stays.
            host.waitUntil("the chat read and the dot gone") { main.shown is ChatFragment && !main.hasDot(1) }
            assertTrue(main.hasDot(0))
        }
    }
}
