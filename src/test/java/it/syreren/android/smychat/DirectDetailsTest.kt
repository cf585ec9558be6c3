/*
 * Robolectric tests for the details screen of a direct chat. `openChat` signs in, selects the
 * chats tab, taps the first direct row and waits for the chat to be resumed. `details` then finds
 * the details fragment by tag, so it must be called after the details menu action has been tapped.
 * One test checks the profile labels, the online dot as a `Peer` connects and closes, the
 * last-access format, the mute switch reaching the server and the avatar opening a dialog. The
 * other checks that the name and dot still show while the web service fails.
 */
package it.syreren.android.smychat

import android.view.View
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import it.syreren.android.smychat.syreren.ChatGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The details of a direct chat: the other user's profile, online dot, mute switch, avatar. */
@RunWith(RobolectricTestRunner::class)
class DirectDetailsTest {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Signs in as Mario and opens his direct with Laura from the chats tab. */
    private fun AppHost.openChat(): MainActivity {
        val main = signIn("MROSSI", "MARIO1")
        // Selects the tab through the `TabLayout` itself, where `tapTab` clicks the tab's view
        // instead.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val tabs = main.supportFragmentManager.findFragmentByTag("mainTabFragment")!!.childFragmentManager
        val directs = tabs.fragments.first { it is DirectsFragment }.requireView().findViewById<ListView>(R.id.listView)
        // `performItemClick` needs the row's view, so the wait requires both a `ChatGroup` item in
        // the adapter and a laid-out first child.
        waitUntil("the directs") { directs.adapter?.getItem(0) is ChatGroup && directs.getChildAt(0) != null }
        directs.performItemClick(directs.getChildAt(0), 0, 0)
        // Comparing with true treats a fragment that is not there yet (null) as not ready.
        waitUntil("the chat") { main.supportFragmentManager.findFragmentByTag("chatFragment")?.isResumed == true }
        return main
    }

    /**
     * `!!` throws if no details fragment has been added.
     */
    private fun MainActivity.details() = supportFragmentManager.findFragmentByTag("directDetailsFragment")!!.requireView()

    @Test
    fun detailsOnlineDotAndMute() {
        AppHost().use { host ->
            val main = host.openChat()
            host.tapMenu(R.id.action_group_details)
            val details = main.details()
            host.waitUntil("Laura's details") { details.text(R.id.lblEmail) == "laura.bianchi@example.com" }
            assertEquals(listOf("Laura Bianchi", "Syreren Impianti", "Produzione", "+39 02 5550102", "+39 333 5550102"),
                listOf(R.id.lblFullName, R.id.lblCompany, R.id.lblDivision, R.id.lblPhone, R.id.lblMobile).map { details.text(it) })
            val dot = details.findViewById<View>(R.id.onlineView)
            // The dot stays hidden while the other user of the direct is not connected.
            assertEquals(View.GONE, dot.visibility)
            // Connecting as the other user shows the dot, and closing that connection at the next
            // step hides it again.
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            host.waitUntil("the online dot") { dot.visibility == View.VISIBLE }
            laura.close()
            host.waitUntil("the dot to go") { dot.visibility == View.GONE }
            // Once the user has left, the last access is shown as a two-digit hour and minute.
            assertTrue(Regex("\\d\\d:\\d\\d").matches(details.text(R.id.lblLastAccess)))

            details.findViewById<Switch>(R.id.swtEnableNotifications).performClick()
            // The switch mutes the direct d1 for member u1 on the server.
            host.waitUntil("the direct muted on the server") { host.server.getGroupMember("d1", "u1")["isMute"] == true }
            details.findViewById<View>(R.id.imgAvatar).performClick()
            // Tapping the avatar opens a dialog that holds an `imgMedia` view.
            assertNotNull(host.dialog?.findViewById(R.id.imgMedia))
        }
    }

    @Test
    fun withoutTheUsersDetailsTheDotStillFollowsTheUser() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use {
                val main = host.openChat()
                host.webServiceFailing {
                    host.tapMenu(R.id.action_group_details)
                    // Inside `webServiceFailing`, loading the user's details fails and shows the
                    // retrieving-data error as a dialog message.
                    host.waitUntil("the error") { host.dialogMessage == host.app.getString(R.string.error_retrieving_data) }
                }
                // The name still shows after the failure, and the dot still follows the connected
                // user.
                assertEquals("Laura Bianchi", main.details().text(R.id.lblFullName))
                assertEquals(View.VISIBLE, main.details().findViewById<View>(R.id.onlineView).visibility)
            }
        }
    }
}
