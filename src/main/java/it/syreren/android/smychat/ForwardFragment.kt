/*
 * Shows the user's chat groups so they can pick which ones a message should be forwarded to, then
 * posts the chosen group ids together with that message's id on the default EventBus. onCreate
 * reads the message from the arguments, setupFragment restores any saved selection and calls
 * reloadData, which builds three lists from DataManager and hands them to barFilterAndRefresh to
 * apply the search query. Its completion block ends in refreshListView, which pushes the filtered
 * lists and the selection to a single ForwardListAdapter. Taps on the list toggle ids in the
 * selection, and the confirm menu item posts the event.
 */
package it.syreren.android.smychat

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

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.adapters.ForwardListAdapter
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.ChatMessage

import org.greenrobot.eventbus.EventBus

class ForwardFragment : AltoFragment() {

    /**
     * Unfiltered lists from the last reload; the search filter always starts again from these, so
     * clearing the query restores every group.
     */
    private var allRecentGroups = listOf<ChatGroup>()
    private var allDirects = listOf<ChatGroup>()
    private var allChatGroups = listOf<ChatGroup>()

    /**
     * The lists the adapter currently shows; they are replaced only inside barFilterAndRefresh.
     */
    private var barFilteredRecentGroups = listOf<ChatGroup>()
    private var barFilteredDirects = listOf<ChatGroup>()
    private var barFilteredChatGroups = listOf<ChatGroup>()

    private var forwardListAdapter:ForwardListAdapter? = null
    /**
     * Holds each id at most once, because a tap adds an id only when it is absent. This same
     * instance is given to the adapter and to the posted event, and it is saved in the instance
     * state.
     */
    private var selectedChatGroupsIds = arrayListOf<String>()

    private lateinit var currentChatMessage:ChatMessage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments holding a ChatMessage under "currentChatMessage"; if they are
        // missing, the !! throws, and a value of another type fails the cast.
        arguments!!.apply {
            currentChatMessage = getSerializable("currentChatMessage") as ChatMessage
        }
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    // region layout / gui
    private lateinit var rootView: View
    private lateinit var listView: ListView
    private lateinit var searchView: SearchView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var activityIndicator: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_forward, null)

        searchView = rootView.findViewById<SearchView>(R.id.searchView).apply {
            // A tap anywhere on the collapsed search view expands it, not just a tap on its icon.
            setOnClickListener {
                isIconified = false
            }
            setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Only hides the keyboard focus; filtering already happened on each text
                    // change.
                    searchView.clearFocus()
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Every keystroke re-filters all three lists from scratch.
                    barFilterAndRefresh()
                    return false
                }
            })
        }

        listView = rootView.findViewById<ListView>(R.id.listView).apply {
            isClickable = true
            setOnItemClickListener { _, _, position, _ ->
                val clickedChatGroup = (forwardListAdapter!!.getItem(position) as? ChatGroup)
                if (clickedChatGroup != null) {
                    if (selectedChatGroupsIds.contains(clickedChatGroup.groupId)) {
                        selectedChatGroupsIds.remove(clickedChatGroup.groupId)
                    } else {
                        selectedChatGroupsIds.add(clickedChatGroup.groupId)
                    }
                    // Redraws the current filtered lists with the new selection; no filtering is
                    // redone.
                    refreshListView()
                }
            }
        }

        swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setOnRefreshListener {
                // A pull-to-refresh re-reads the groups; barFilterAndRefresh later stops the
                // spinner.
                this@ForwardFragment.reloadData()
            }
        }

        activityIndicator = rootView.findViewById<ProgressBar>(R.id.activityIndicator).apply {
            visibility = View.GONE
        }

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears entries added by others so the menu shows only this fragment's items.
        menu.clear()
        inflater.inflate(R.menu.forward_fragment_right_menu, menu)

        // Tints the paper-plane icon white; if getDrawable returns null, the item's icon is set to
        // null.
        ContextCompat.getDrawable(requireContext(), R.drawable.ic_paper_plane)?.apply {
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }.let {
            menu.findItem(R.id.action_forward_confirm).setIcon(it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_forward_confirm -> {
                // Passes the live selection list, so later taps would still change the list the
                // subscribers hold.
                EventBus.getDefault().post(DidSelectChatGroupsIdsEvent(
                    messageId = currentChatMessage!!.messageId,
                    selectedChatGroupsIds = selectedChatGroupsIds
                ))
            }
        }
        return super.onOptionsItemSelected(item)
    }
    // endregion

    // region fragment lifecycle
    override fun setupFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Replaces the list instance, so the restored selection is the one handed to the
            // adapter when it is created.
            selectedChatGroupsIds = savedInstanceState.getSerializable("selectedChatGroupsIds") as ArrayList<String>
        }
        // reloadData uses activityIndicator, so this must run after onCreateView has assigned the
        // views, or the lateinit access throws.
        reloadData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("selectedChatGroupsIds", selectedChatGroupsIds)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun shouldBack(): Boolean {
        return true
    }
    // endregion

    // region bar search
    private fun barFilterAndRefresh() {
        // Stays visible until the completion block passed to AltoUtil.execute hides it.
        activityIndicator.visibility = View.VISIBLE
        AltoUtil.execute({
            barFilteredRecentGroups = allRecentGroups
            barFilteredDirects = allDirects
            barFilteredChatGroups = allChatGroups
            // Each list is filtered only when it is non-empty and the query is not empty. Name and
            // description match case-insensitively as substrings, while tags are checked with
            // contains using the lowercased query. For example, the query "Work" becomes "work"
            // and matches a group named "Team WORK".
            if (barFilteredRecentGroups.isNotEmpty() && searchView.query.isNotEmpty()) {
                val filter = searchView.query.toString().toLowerCase()
                barFilteredRecentGroups = allRecentGroups.filter {
                    it.groupName.toLowerCase().contains(filter, ignoreCase = true)
                            || it.groupDescription?.contains(filter, ignoreCase = true) ?: false
                            || it.tags?.contains(filter) ?: false
                }
            }
            if (barFilteredChatGroups.isNotEmpty() && searchView.query.isNotEmpty()) {
                val filter = searchView.query.toString().toLowerCase()
                barFilteredChatGroups = allChatGroups.filter {
                    it.groupName.toLowerCase().contains(filter, ignoreCase = true)
                            || it.groupDescription?.contains(filter, ignoreCase = true) ?: false
                            || it.tags?.contains(filter) ?: false
                }
            }
            if (barFilteredDirects.isNotEmpty() && searchView.query.isNotEmpty()) {
                val filter = searchView.query.toString().toLowerCase()
                barFilteredDirects = allDirects.filter {
                    it.groupName.toLowerCase().contains(filter, ignoreCase = true)
                            || it.groupDescription?.contains(filter, ignoreCase = true) ?: false
                            || it.tags?.contains(filter) ?: false
                }
            }
        }, {
            activityIndicator.visibility = View.GONE
            // Also ends a pull-to-refresh spinner, since reloadData always finishes through here.
            swipeRefreshLayout.isRefreshing = false
            refreshListView()
        })
    }
    // endregion


    // region support methods
    private fun refreshListView() {
        // The first call creates the adapter and attaches it to listView. Later calls only swap in
        // the new data and selection.
        if (forwardListAdapter != null) {
            forwardListAdapter!!.updateData(barFilteredRecentGroups, barFilteredDirects, barFilteredChatGroups, selectedChatGroupsIds)
            forwardListAdapter!!.notifyDataSetChanged()
        } else {
            forwardListAdapter = ForwardListAdapter(
                applicationContext!!,
                barFilteredRecentGroups,
                barFilteredDirects,
                barFilteredChatGroups,
                selectedChatGroupsIds
            )
            listView.adapter = forwardListAdapter
            forwardListAdapter!!.notifyDataSetChanged()
        }
    }

    private fun reloadData() {
        activityIndicator.visibility = View.VISIBLE
        val allUChatGroups = DataManager.getAllUChatGroups()
        // the five groups with the most recent messages, newest first
        allRecentGroups = allUChatGroups
            .sortedWith(Comparator<ChatGroup> { group1, group2 ->
                val date1 = group1.liveInfo?.lastMessageTimestamp?.time
                val date2 = group2.liveInfo?.lastMessageTimestamp?.time
                // Groups with a timestamp sort before those without, and two groups without one
                // compare equal, as do two with equal timestamps.
                if (date1 != null && date2 != null) {
                    // Reversed comparison puts newer times first. With times 200 and 100,
                    // 100.compareTo(200) is -1, so the group with 200 comes first.
                    date2.compareTo(date1)
                } else {
                    if (date1 != null) {
                        -1
                    } else {
                        if (date2 != null) 1 else 0
                    }
                }
            }).take(5)
        // Directs and chat groups split every group by isDirect, while a recent group also appears
        // in one of those two lists.
        allDirects = allUChatGroups.filter { it.isDirect }
        allChatGroups = allUChatGroups.filter { !it.isDirect }
        // Reapplies the current search text to the freshly loaded lists.
        barFilterAndRefresh()
    }

    /**
     * Carries the id of the message being forwarded and the ids chosen for it; it is posted when
     * the confirm item is selected.
     */
    class DidSelectChatGroupsIdsEvent(var messageId:String, var selectedChatGroupsIds:ArrayList<String>)
    // endregion
}
