/*
 * Robolectric tests for the group chats list, read through `rows()` as "name|unread|last message".
 * The first test runs one session through search, a live message moving a row to the top, the sort
 * toggle, and a tap that opens the chat. The second builds a push notification for g2 and starts
 * its content intent. It checks that the group's chat opens once loaded, and that a later reload
 * of the groups opens nothing.
 */
package it.syreren.android.smychat

import android.app.NotificationManager
import it.syreren.android.smychat.push.PushNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The group chats list (GroupsFragment). */
@RunWith(RobolectricTestRunner::class)
class GroupsListTest {
    /**
     * g1's row as shown after sign-in, with one unread message.
     */
    private val g1 = "Assistenza Pressa P-200|1|Filtro sostituito, tutto ok"

    @Test
    fun listFilterSortLiveUpdateAndOpen() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            val groups = main.page<GroupsFragment>()
            host.waitUntil("the groups") { groups.list.rows() == listOf(g1, "Produzione|1|Turno di sabato confermato") }

            // The search matches name, description and tags, whatever the case
            val search = groups.requireView().findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView)
            // Each query is paired with the first word of the group name it must leave shown.
            for ((query, shown) in listOf("pressa" to "Assistenza", "TURNI" to "Produzione", "interno" to "Produzione")) {
                search.setQuery(query, false)
                // The text before the first space or "|" is compared, which is only the first word
                // of the name.
                host.waitUntil("the groups matching $query") { groups.list.rows().map { it.substringBefore(' ').substringBefore('|') } == listOf(shown) }
            }
            search.setQuery("", false)

            // A message in g2 moves its row on top, with two unread.
            Peer(host, "LBIANCHI", "LAURA1").use { it.sendText("g2", "Nuovo turno") }
            host.waitUntil("the row of the new message on top") { groups.list.rows() == listOf("Produzione|2|Nuovo turno", g1) }

            // The first click sorts the groups by name, and the second goes back to sorting by
            // latest message.
            main.clickMenu(R.id.action_sort_chat_groups)
            host.waitUntil("the groups by name") { groups.list.rows() == listOf(g1, "Produzione|2|Nuovo turno") }
            main.clickMenu(R.id.action_sort_chat_groups)
            host.waitUntil("the groups by latest message") { groups.list.rows() == listOf("Produzione|2|Nuovo turno", g1) }

            groups.list.tap("Produzione")
            host.waitUntil("the chat") { main.shown is ChatFragment }
            assertEquals("g2" to "Produzione", (main.shown as ChatFragment).currentChatGroup.groupId to main.barTitle)
        }
    }

    @Test
    fun groupOfATappedNotificationOpensOnceLoaded() {
        AppHost().use { host ->
            val first = host.signIn("MROSSI", "MARIO1")
            host.waitUntil("the groups loaded") { first.page<GroupsFragment>().list.indexOf("Produzione") >= 0 }
            PushNotificationManager.generateNotification(host.app, "Nuovo turno", "g2", false, false)
            // `single()` makes the test fail unless exactly one notification was posted.
            val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            // The intent saved in the notification's content intent is started, which gives a new
            // top `MainActivity`.
            host.start(shadowOf(notification.contentIntent).savedIntent)
            val main = host.top as MainActivity
            host.waitUntil("the chat of the notification") { main.shown is ChatFragment }
            assertEquals("g2", (main.shown as ChatFragment).currentChatGroup.groupId)

            // Only once: back on the list, a reload of the groups (a direct of unknown group) opens nothing
            main.onBackPressed()
            host.advance(1200)
            // A direct message reloads the groups without a group to open, and the test checks
            // that the earlier notification's group is not opened again.
            Peer(host, "LBIANCHI", "LAURA1").use { it.sendText("d1", "Ciao") }
            host.waitUntil("the new direct message") { main.page<DirectsFragment>().list.rows().first().endsWith("Ciao") }
            host.advance(1000)
            // The tabs are still on top with the "Groups" title, so no chat was opened.
            assertEquals("Groups", main.barTitle)
            assertTrue(main.shown is MainTabFragment)
        }
    }
}
