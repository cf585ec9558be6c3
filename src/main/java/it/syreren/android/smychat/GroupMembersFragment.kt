/*
 * Shows a chat group's members in a list that can be filtered from a menu button and narrowed by a
 * search box. reloadData fetches the members into allGroupMembers. filterAndRefresh applies the
 * menu filter and sorts by name into filteredGroupMembers and barFilteredGroupMembers.
 * barFilterAndRefresh narrows that sorted list by the search text, and refreshListView hands the
 * result to the adapter. Realtime observers are registered in onStart and dropped in onStop under
 * one sender id; their blocks refilter or redraw when users connect or drop. currentChatGroup must
 * be set before a fresh setupFragment, and reloadData touches swipeRefreshLayout, so onCreateView
 * has to have run first.
 */
package it.syreren.android.smychat

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.adapters.GroupMembersListAdapter
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeObserver
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.UUID

class GroupMembersFragment : AltoFragment() {
    private val webServiceManager = WebServiceManager.getSharedInstance()
    private val realtimeManager = RealtimeManager.getSharedInstance()
    /**
     * Random per fragment instance and kept through saved state, so the observers added and
     * removed under it always match.
     */
    private lateinit var realtimeObserverSenderId: String
    /**
     * Lateinit and set from outside: reloadData and onSaveInstanceState read it, so it must be
     * assigned before either runs.
     */
    lateinit var currentChatGroup: ChatGroup

    private lateinit var rootView: View
    private lateinit var searchView: SearchView
    private lateinit var listView: ListView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var activityIndicator: ProgressBar
    private lateinit var lblFilterType: TextView
    private lateinit var lblMembersCount: TextView
    /**
     * Null until the first refreshListView. It lives on the fragment rather than the view, so the
     * same adapter outlasts view recreation.
     */
    private var groupMembersListAdapter: GroupMembersListAdapter? = null
    /**
     * Full member list, either from the web service or restored from the bundle; it is never
     * filtered in place.
     */
    private var allGroupMembers: ArrayList<GroupMember> = ArrayList()
    /**
     * Members left after the menu filter, unsorted; the search step narrows from this list.
     */
    private var filteredGroupMembers: List<GroupMember> = emptyList()
    /**
     * Sorted and search-narrowed members; this is the list the adapter shows.
     */
    private var barFilteredGroupMembers: List<GroupMember> = emptyList()
    private var currentFilter: Filter = Filter.All
    /**
     * Set after the first filter pass completes; userConnectedEventBlock fetches again only while
     * this is still false.
     */
    private var firstLoadDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppDelegate.getInstance()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_group_members, null)
        searchView = rootView.findViewById(R.id.searchView)

        // Tapping anywhere on the collapsed search view expands it for typing.
        searchView.setOnClickListener() {
            searchView.isIconified = false
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each text change reruns only the search step, over the already menu-filtered
                // list.
                barFilterAndRefresh()
                return false
            }
        });

        listView = rootView.findViewById(R.id.listView)
        listView.isClickable = true
        // A view made again for the same fragment shows the adapter it already has.
        listView.setAdapter(groupMembersListAdapter)
        listView.setOnItemClickListener { parent, view, position, id ->
            var groupMember = groupMembersListAdapter?.getItem(position)
            if (groupMember is GroupMember) {
                gotoGroupMember(groupMember)
            }
        }
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            reloadData()
        }
        activityIndicator = rootView.findViewById(R.id.activityIndicator)
        activityIndicator.visibility = View.GONE
        lblFilterType = rootView.findViewById(R.id.lblFilterType)
        lblMembersCount = rootView.findViewById(R.id.lblMembersCount)
        return rootView
    }

    override fun shouldBack(): Boolean {
        return true
    }

    private fun gotoGroupMember(groupMember: GroupMember) {
        var fragment = GroupMemberProfileFragment()
        fragment.currentGroupMember = groupMember
        pushFragment(fragment,"groupMemberProfileFragment", false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops any items already in the menu, so only this fragment's items are shown.
        menu.clear()
        inflater.inflate(R.menu.group_members_fragment_right_menu, menu)
        var filterIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter)
        // SRC_IN keeps the icon's shape but paints it white.
        filterIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        menu.findItem(R.id.action_filter_members).setIcon(filterIcon)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter_members) {
            // Cycles the filters. Moderators(2)+1 gives init(3) = null, which falls back to
            // All(0), then Online(1) and Moderators(2) again.
            currentFilter = Filter.init(currentFilter.value + 1) ?: Filter.All
        }
        // Any menu item clears the search text without submitting it, and then reruns the menu
        // filter.
        searchView.setQuery("", false)
        filterAndRefresh()
        return super.onOptionsItemSelected(item)
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        // On a fresh start the list comes from the server. When restoring, the saved list is
        // filtered locally and no request is made.
        if (savedInstanceState == null) {
            realtimeObserverSenderId = UUID.randomUUID().toString()
            reloadData()
        } else {
            realtimeObserverSenderId = savedInstanceState.getString("realtimeObserverSenderId") ?: UUID.randomUUID().toString()
            allGroupMembers = savedInstanceState.getSerializable("allGroupMembers") as ArrayList<GroupMember>
            currentFilter = Filter.init(savedInstanceState.getInt("currentFilter")) ?: Filter.All
            currentChatGroup = savedInstanceState.getSerializable("currentChatGroup") as ChatGroup
            filterAndRefresh()
        }
        // Runs before the asynchronous filter pass finishes, so the count may be stale until that
        // pass calls refreshFields again.
        refreshFields()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in setupFragment.
        outState.putSerializable("realtimeObserverSenderId", realtimeObserverSenderId)
        outState.putSerializable("allGroupMembers", allGroupMembers)
        outState.putInt("currentFilter", currentFilter.value)
        outState.putSerializable("currentChatGroup", currentChatGroup)
    }

    override fun onStart() {
        super.onStart()
        // Observers are added before observing starts, and in onStop observing stops before they
        // are removed.
        addRealtimeObservers()
        startRealtimeObservers()
    }

    override fun onStop() {
        super.onStop()
        stopRealtimeObservers()
        removeRealtimeObservers()
    }

    private fun addRealtimeObservers() {
        // All three share one sender id, so removeAllObservers drops them together.
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.UserConnected, userConnectedEventBlock)
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.OnlinersUpdate, onlinersUpdateEventBlock)
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.OnlinerRemoved, onlinerRemovedEventBlock)
    }

    private fun removeRealtimeObservers() {
        realtimeManager.removeAllObservers(realtimeObserverSenderId)
    }

    private fun startRealtimeObservers() {
        realtimeManager.observeEvent(null, RealtimeManager.RealtimeEventType.OnlinersUpdate)
    }

    private fun stopRealtimeObservers() {
        realtimeManager.stopObservingEvent(null, RealtimeManager.RealtimeEventType.OnlinersUpdate)
    }

    private fun filterAndRefresh() {
        // The first block rebuilds the lists and the second updates the views; the spinner stays
        // visible across both.
        activityIndicator.visibility = View.VISIBLE
        AltoUtil.execute({
            filteredGroupMembers = ArrayList()
            if (currentFilter == Filter.All) {
                // All shares the same list instance as allGroupMembers, with no copy.
                filteredGroupMembers = allGroupMembers
            } else if (currentFilter == Filter.Online) {
                // Online means the member's userId is in onlinersIds at the moment this runs.
                filteredGroupMembers = allGroupMembers.filter { realtimeManager.onlinersIds.contains(it.userId) }
            } else if (currentFilter == Filter.Moderators) {
                filteredGroupMembers = allGroupMembers.filter { it.role == GroupMember.Role.Moderator }
            }
            // Sorting on lowercase names orders "bob" between "Alice" and "Carol". Null names sort
            // first. The search text is not applied here.
            barFilteredGroupMembers = ArrayList(filteredGroupMembers.sortedBy { it.smartUser?.fullName?.toLowerCase() })
        }, {
            // Ends the pull-to-refresh spinner that reloadData started.
            swipeRefreshLayout.isRefreshing = false
            activityIndicator.visibility = View.GONE
            refreshListView()
            refreshFields()
            firstLoadDone = true
        })
    }

    private fun barFilterAndRefresh() {
        activityIndicator.visibility = View.VISIBLE
        AltoUtil.execute({
            // Sorted by name as filterAndRefresh shows the filtered result.
            barFilteredGroupMembers = filteredGroupMembers.sortedBy { it.smartUser?.fullName?.toLowerCase() }
            // An empty query leaves the full sorted list, so clearing the search restores every
            // filtered member.
            if (barFilteredGroupMembers.isNotEmpty() && searchView.query.isNotEmpty()) {
                // Matching ignores case: the query "AN" matches "Joanna".
                val text = searchView.query.toString().toLowerCase()
                // A member without a smartUser has no name to match.
                barFilteredGroupMembers = barFilteredGroupMembers.filter { it.smartUser?.fullName?.toLowerCase()?.contains(text) == true }
            }
        }, {
            activityIndicator.visibility = View.GONE
            refreshListView()
        })
    }

    private fun refreshListView() {
        // The local copy lets the mutable property be smart-cast to non-null.
        var localGroupMembersListAdapter = groupMembersListAdapter
        if (localGroupMembersListAdapter != null) {
            localGroupMembersListAdapter.updateData(barFilteredGroupMembers)
            localGroupMembersListAdapter.notifyDataSetChanged()
        } else {
            // The adapter is built once, from the first result, and later passes reuse it through
            // updateData.
            localGroupMembersListAdapter = GroupMembersListAdapter(getApplicationContext()!!, barFilteredGroupMembers);
            groupMembersListAdapter = localGroupMembersListAdapter
            listView.setAdapter(localGroupMembersListAdapter)
            localGroupMembersListAdapter.notifyDataSetChanged()
        }
    }

    private fun reloadData() {
        // Cleared either by filterAndRefresh on success or by didFailGetGroupMembers.
        swipeRefreshLayout.isRefreshing = true
        webServiceManager.getGroupMembers(currentChatGroup.groupId, didGetGroupMembers, didFailGetGroupMembers)
    }

    private fun refreshFields() {
        lblFilterType.text = currentFilter.fontAwesomeIcon(getApplicationContext()!!)
        // Only filterAndRefresh and setupFragment call this, so the count reflects the menu
        // filter, not the search narrowing.
        lblMembersCount.text = barFilteredGroupMembers.size.toString()
    }

    /**
     * Replaces the whole list with the server result, then reruns the menu filter and search
     * narrowing from scratch.
     */
    var didGetGroupMembers: (WebServiceAction, Any?) -> Unit = { webServiceAction, data ->
        allGroupMembers = data as ArrayList<GroupMember>
        filterAndRefresh()
    }
    /**
     * On failure the previous list stays shown and the error is passed to the shared handler with
     * a retrieval message.
     */
    var didFailGetGroupMembers: (WebServiceAction?, AltoReturnCode) -> Unit = { webServiceAction, error ->
        swipeRefreshLayout.isRefreshing = false
        WebServiceManager.manageWebServiceFail(getApplicationContext()!!, error, getString(R.string.error_retrieving_data), null, true)
    }

    /**
     * On each connection, observing is restarted. The members are fetched again only if no load
     * has completed yet.
     */
    var userConnectedEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { observerError, publishData ->
        startRealtimeObservers()
        if (!firstLoadDone) {
            reloadData()
        }
    }

    /**
     * The Online filter depends on onlinersIds, so it is recomputed. Other filters only redraw the
     * existing rows.
     */
    var onlinersUpdateEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { observerError, publishData ->
        if (currentFilter == Filter.Online) {
            filterAndRefresh()
        } else {
            refreshListView()
        }
    }

    /**
     * When a user goes offline, the matching member's lastAccess is set to now and the rows are
     * redrawn. An OutOfSync error only redraws.
     */
    var onlinerRemovedEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { observerError, publishData ->
        val userId = publishData?.get("userId") as? String
        val groupMember = userId?.let { id -> allGroupMembers.firstOrNull { it.userId == id } }
        if (observerError == null && groupMember != null) {
            groupMember.lastAccess = Date()
            refreshListView()
        } else if (observerError == RealtimeObserver.ObserverError.OutOfSync) {
            refreshListView()
        }
    }

    /**
     * value is what gets saved in the bundle and what the menu increments to cycle filters.
     */
    enum class Filter(val value: Int) {
        All(0),
        Online(1),
        Moderators(2);

        fun fontAwesomeIcon(context: Context): String? {
            return when (this) {
                All -> context.getString(R.string.fa_users_solid)
                Online -> context.getString(R.string.fa_cloud_solid)
                Moderators -> context.getString(R.string.fa_user_shield_solid)
                else -> null
            }
        }

        companion object {
            /**
             * Maps each value to its entry. An unknown value such as 3 gives null, and callers
             * then fall back to All.
             */
            private val map = Filter.values().associateBy(Filter::value)
            fun init(value: Int?) = map[value]
        }
    }
}
