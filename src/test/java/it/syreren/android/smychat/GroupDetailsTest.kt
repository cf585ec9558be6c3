/*
 * Robolectric tests for a group's details and member screens, reached from g1's chat.
 * `openDetails` signs in, taps the first group row, waits for the chat and taps the details
 * action, then returns that screen's view. `view(tag)` looks fragments up on `host.top`, so it
 * still works after the activity is recreated. `names` reads the members from the adapter, not
 * from the laid-out rows. The tests cover muting and its failure, the online and moderator filter,
 * search, a member's profile, and the pull-to-reload after recreation.
 */
package it.syreren.android.smychat

import android.view.View
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.syreren.android.smychat.syreren.GroupMember
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A group's details (notifications switch) and its members (filter, search, a member's profile). */
@RunWith(RobolectricTestRunner::class)
class GroupDetailsTest {
    /**
     * `!!` throws if no fragment has that tag on the current top activity.
     */
    private fun AppHost.view(tag: String): View = (top as MainActivity).supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Items that are not a `GroupMember`, or that have no `smartUser`, are dropped by
     * `mapNotNull`.
     */
    private fun ListView.names() = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? GroupMember)?.smartUser?.fullName }

    /** Signs in as Mario and opens the details of group g1 from its chat. */
    private fun AppHost.openDetails(): View {
        // The activity's first `R.id.listView` is taken, and the wait below expects it to hold the
        // two groups.
        val groups = signIn("MROSSI", "MARIO1").findViewById<ListView>(R.id.listView)
        waitUntil("the groups") { groups.adapter?.count == 2 && groups.getChildAt(0) != null }
        groups.performItemClick(groups.getChildAt(0), 0, 0)
        waitUntil("the chat") { (top as MainActivity).supportFragmentManager.findFragmentByTag("chatFragment")?.isResumed == true }
        tapMenu(R.id.action_group_details)
        return view("groupDetailsFragment")
    }

    @Test
    fun muteGroupAndSeeOnlineMembers() {
        AppHost().use { host ->
            Peer(host, "LBIANCHI", "LAURA1").use {
                val details = host.openDetails()
                assertEquals("Assistenza Pressa P-200", details.text(R.id.lblGroupName))
                assertEquals("Supporto clienti per la linea presse", details.text(R.id.lblGroupDescription))
                assertEquals("01/03/2024", details.text(R.id.lblCreationDate))
                val notifications = details.findViewById<Switch>(R.id.swtEnableNotifications)
                // Turning notifications off mutes g1 for member u1 on the server.
                notifications.performClick()
                host.waitUntil("the group muted on the server") { host.server.getGroupMember("g1", "u1")["isMute"] == true }
                // Row 0 of the groups list on the main tabs, which is the group that was just
                // muted.
                val row = host.view("mainTabFragment").findViewById<ListView>(R.id.listView).getChildAt(0)
                host.waitUntil("the mute mark in the groups list") { row.findViewById<View>(R.id.lblMute).visibility == View.VISIBLE }
                // After muting, the switch reads as unchecked.
                assertTrue(!notifications.isChecked)

                host.tapMenu(R.id.action_goto_members)
                val members = host.view("groupMembersFragment")
                val list = members.findViewById<ListView>(R.id.listView)
                host.waitUntil("the members") { list.names().size == 4 }
                host.tapMenu(R.id.action_filter_members)
                // The filter's pass and the search's one run at once in the app (AltoAction's
                // thread pool)
                host.waitUntil("the online members") { list.names().sorted() == listOf("Laura Bianchi", "Mario Rossi") }
                // The count label shows the filtered count, not the four members in all.
                assertEquals("2", members.text(R.id.lblMembersCount))

                // The index in `names()` is used both as the child's index and as the item
                // position.
                val laura = list.names().indexOf("Laura Bianchi")
                list.performItemClick(list.getChildAt(laura), laura, 0)
                // Tapping a member opens that member's profile, filled once the details arrive.
                host.waitUntil("Laura's profile") { host.view("groupMemberProfileFragment").text(R.id.lblEmail) == "laura.bianchi@example.com" }
                assertEquals("+39 333 5550102", host.view("groupMemberProfileFragment").text(R.id.lblMobile))
            }
        }
    }

    @Test
    fun membersFilterCyclesAndSearchNarrows() {
        AppHost().use { host ->
            host.openDetails()
            host.tapMenu(R.id.action_goto_members)
            val list = host.view("groupMembersFragment").findViewById<ListView>(R.id.listView)
            host.waitUntil("the members") { list.names().size == 4 }
            host.tapMenu(R.id.action_filter_members)
            // The second tap moves the filter from online members to moderators, and a third
            // brings all four back.
            host.tapMenu(R.id.action_filter_members)
            host.waitUntil("the moderators") { list.names() == listOf("Mario Rossi") }
            host.tapMenu(R.id.action_filter_members)
            host.waitUntil("all members again") { list.names().size == 4 }
            // The lowercase query matches a surname, so the member search ignores case.
            host.view("groupMembersFragment").findViewById<SearchView>(R.id.searchView).setQuery("ver", false)
            host.waitUntil("the members found") { list.names() == listOf("Giulia Verdi") }
        }
    }

    @Test
    fun failedMuteKeepsNotificationsOn() {
        AppHost().use { host ->
            val details = host.openDetails()
            val notifications = details.findViewById<Switch>(R.id.swtEnableNotifications)
            // Inside `webServiceFailing`, the mute request fails and a saving-data error toast
            // appears.
            host.webServiceFailing {
                notifications.performClick()
                host.waitUntil("the error") { ShadowToast.getTextOfLatestToast() == host.app.getString(R.string.error_saving_data) }
            }
            // The switch goes back to checked, and the server still shows the member as not muted.
            assertTrue(notifications.isChecked)
            assertEquals(false, host.server.getGroupMember("g1", "u1")["isMute"])
        }
    }

    @Test
    fun recreatedMembersScreenReloadsOnPull() {
        AppHost().use { host ->
            host.openDetails()
            host.tapMenu(R.id.action_goto_members)
            host.waitUntil("the members") { host.view("groupMembersFragment").findViewById<ListView>(R.id.listView).names().size == 4 }
            host.top!!.recreate()
            // `pump` runs the looper's pending work so that the recreated activity and its
            // restored fragments exist.
            host.pump()
            val swipe = host.view("groupMembersFragment").findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            // The user pulls the list down
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // The reload counts as done once the refreshing indicator is off, and the list must
            // hold four members again.
            host.waitUntil("the members reloaded") { !swipe.isRefreshing }
            assertEquals(4, host.view("groupMembersFragment").findViewById<ListView>(R.id.listView).names().size)
        }
    }
}
