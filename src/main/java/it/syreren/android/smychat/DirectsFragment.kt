/*
 * Shows the user's direct chat groups as a searchable list and keeps it current from three
 * sources: the local database on a fresh setup, the web service on demand, and realtime events
 * while the fragment is started. Every change lands in allChatGroups. sortAndRefresh orders that
 * list, filterAndRefresh narrows it to barFilteredChatGroups using the search text, and
 * refreshListView hands the result to the adapter and posts a badge event. Realtime live infos
 * that arrive while isSync is false are held in cachedChatGroupLiveInfos and merged into the next
 * server result. Taps, EventBus events and the pending push notification target all lead to
 * gotoChatGroup, which records the open chat in currentChatGroupId.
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
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.adapters.ChatGroupsListAdapter
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.push.PushNotificationManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeObserver
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.ChatGroupLiveInfo
import it.syreren.android.smychat.syreren.ChatMessage
import it.syreren.android.smychat.soundManager.SoundManager
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DirectsFragment : AltoFragment() {

    /**
     * Event handled by onEvent below. Receiving it closes the contacts screen, opens the carried
     * chat group, and reloads from the server if that group is not yet in the list.
     */
    class DidSelectDirectEvent(chatGroup: ChatGroup) {
        var chatGroup: ChatGroup = chatGroup
    }

    private lateinit var rootView: View
    private lateinit var listView:ListView
    private var chatGroupsListAdapter: ChatGroupsListAdapter? = null
    private lateinit var searchView: SearchView

    /**
     * Id of the chat group opened from this list, or null while the list itself is showing.
     * newChatMessageEventBlock uses it to choose between playing a sound and posting a popup. It
     * is saved and restored with the instance state.
     */
    var currentChatGroupId: String? = null
        private set

    /**
     * Key under which this fragment's realtime observers are registered, so
     * removeRealtimeObservers drops only them. It is created on a fresh setup and reused when
     * state is restored.
     */
    private lateinit var realtimeObserverSenderId: String

    private lateinit var activityIndicator: ProgressBar

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private var webServiceManager = WebServiceManager.getSharedInstance()
    /**
     * Checked before each reload triggered by a realtime event, so a new request starts only while
     * this is null. Both server callbacks reset it to null.
     */
    private var loadServerDataAction: WebServiceAction? = null
    private var realtimeManager = RealtimeManager.getSharedInstance()
    private var firstLoadDone = false

    /**
     * Set to true only by a successful server load. onRestart and an OutOfSync error set it back
     * to false, and while it is false incoming live infos are cached instead of applied.
     */
    private var isSync: Boolean = false

    /**
     * Picks the order in sortAndRefresh: newest last message first when true, otherwise lowercase
     * group name.
     */
    private var isChronoSort = true

    /**
     * Emptied at the start of every loadServerData. Both server callbacks apply its entries by
     * group id.
     */
    private var cachedChatGroupLiveInfos = ArrayList<ChatGroupLiveInfo>()
    /**
     * Full sorted list of groups. It is the source for filtering, the unread badge check and every
     * lookup by group id.
     */
    private var allChatGroups = ArrayList<ChatGroup>()
    /**
     * The list the adapter shows: allChatGroups narrowed by the current search text.
     */
    private var barFilteredChatGroups = listOf<ChatGroup>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRootFragment = true

        // Without this, onCreateOptionsMenu is not called and the new-direct button never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_directs, null)!!

        searchView = rootView.findViewById(R.id.searchView)
        // A click anywhere on the collapsed search view expands it, not only a click on its icon.
        searchView.setOnClickListener {
            searchView.isIconified = false
        }
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            // Each keystroke re-filters the already sorted list. Returning false keeps the default
            // handling.
            override fun onQueryTextChange(newText: String?): Boolean {
                filterAndRefresh()
                return false
            }

            // Submitting only drops the focus, because filtering already ran on every text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Clear the focus
                searchView.clearFocus()

                return false
            }
        })

        listView = rootView.findViewById(R.id.listView)
        listView.isClickable = true
        // The position is resolved through the adapter, which holds barFilteredChatGroups, so the
        // tapped group comes from the filtered list rather than allChatGroups.
        listView.setOnItemClickListener { parent, view, position, id ->
            val chatGroup = chatGroupsListAdapter?.getItem(position) as? ChatGroup
            if (chatGroup != null) {
                gotoChatGroup(chatGroup)
            }
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout)
        // The spinner is stopped in sortAndRefresh's completion, which runs after both the success
        // and the failure callback.
        swipeRefreshLayout.setOnRefreshListener {
            loadServerData()
        }

        this.activityIndicator = rootView.findViewById(R.id.activityIndicator)
        // Loads and realtime reloads show this indicator, and both server callbacks hide it again.
        this.activityIndicator.visibility = View.GONE

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first stops items inflated by other fragments from staying next to this
        // fragment's items.
        menu.clear()
        inflater.inflate(R.menu.directs_fragment_right_menu, menu)

        val plusIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_plus)
        // The plus icon is tinted white before it is set on the new-direct item.
        plusIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        menu.findItem(R.id.action_new_direct).icon = plusIcon
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_new_direct) {
            gotoContacts()
        }

        // The new-direct item is handled above, yet super's result is still returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * On a fresh start this creates a new observer key and reads the local database. On a restore
     * it reuses the saved key, group list and open chat id without touching the database. In both
     * cases the list is sorted and shown right away.
     */
    override fun setupFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            realtimeObserverSenderId = UUID.randomUUID().toString()
            loadOfflineData()
        }
        else {
            // A new key is generated if none was saved.
            this.realtimeObserverSenderId = savedInstanceState.getString("realtimeObserverSenderId") ?: UUID.randomUUID().toString()
            this.allChatGroups = savedInstanceState.getSerializable("allChatGroups") as ArrayList<ChatGroup>
            this.currentChatGroupId = savedInstanceState.getString("currentChatGroupId")
        }

        sortAndRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable("realtimeObserverSenderId", this.realtimeObserverSenderId)
        outState.putSerializable("allChatGroups", this.allChatGroups)
        outState.putString("currentChatGroupId", this.currentChatGroupId)
    }

    override fun onStart() {
        super.onStart()

        // Register EventBus
        EventBus.getDefault().register(this)

        // This is paired with the unregister and observer removal in onStop, so EventBus events
        // and realtime callbacks reach this fragment only while it is started.
        addRealtimeObservers()
    }

    override fun onRestart() {
        super.onRestart()

        // Marks the data as stale on return, so new messages are cached until the reload succeeds.
        this.isSync = false
        loadServerData()
    }

    override fun onAppear() {
        super.onAppear()

        setTitle(getString(R.string.directs_fragment_title), null)
        // The list is visible again, so no chat from it is open, and new messages play the
        // incoming sound again.
        this.currentChatGroupId = null
    }

    override fun onStop() {
        super.onStop()

        // UnRegister EventBus
        EventBus.getDefault().unregister(this)

        removeRealtimeObservers()
    }

    private fun addRealtimeObservers() {
        // All three callbacks share one sender id, so a single removeAllObservers call undoes
        // them.
        realtimeManager.addObserver(this.realtimeObserverSenderId, RealtimeManager.RealtimeEventType.UserConnected, userConnectedEventBlock)
        realtimeManager.addObserver(this.realtimeObserverSenderId, RealtimeManager.RealtimeEventType.NewChatMessage, newChatMessageEventBlock)
        realtimeManager.addObserver(this.realtimeObserverSenderId, RealtimeManager.RealtimeEventType.ChatMessageUpdate, chatMessageUpdateEventBlock)
    }

    private fun removeRealtimeObservers() {
        realtimeManager.removeAllObservers(this.realtimeObserverSenderId)
    }

    /**
     * Shows the locally stored groups first. A server load follows only if the realtime connection
     * is already up; otherwise userConnectedEventBlock starts it once the UserConnected event
     * arrives.
     */
    private fun loadOfflineData() {
        activityIndicator.visibility = View.VISIBLE

        //TODO: use method keeping sort
        AltoUtil.execute (
            runnable = {
                allChatGroups = DataManager.getUChatGroups(true)
            },
            completion = {
                sortAndRefresh()
                if (realtimeManager.isConnected) {
                    loadServerData()
                }
            })
    }

    /**
     * Chronological example: groups with last-message timestamps A=200, B=100 and C=null come out
     * as A, B, C, because null compares lowest and the descending order puts it last. Two groups
     * with equal timestamps fall back to lowercase name, so "alpha" comes before "Beta".
     */
    private fun sortAndRefresh() {
        AltoUtil.execute(
            runnable = {
                if (isChronoSort) {
                    allChatGroups = ArrayList(allChatGroups.sortedWith(compareByDescending<ChatGroup> { it.liveInfo?.lastMessageTimestamp }.thenBy { it.groupName.lowercase() }))
                }
                else {
                    allChatGroups = ArrayList(allChatGroups.sortedWith(compareBy { it.groupName.lowercase() }))
                }

                barFilteredChatGroups = allChatGroups
            },
            completion = {
                // The search text stays applied to the sorted list
                filterAndRefresh()

                //Stop the refreshing indicator. It can be:
                //1. because the pull to refresh
                //2. because the programmatically request
                swipeRefreshLayout.isRefreshing = false
            })
    }

    /**
     * Recomputes barFilteredChatGroups from allChatGroups on each call, so any value set earlier
     * is overwritten.
     */
    private fun filterAndRefresh() {
        AltoUtil.execute(
                runnable = {
                    barFilteredChatGroups = allChatGroups

                    if (barFilteredChatGroups.isNotEmpty() && searchView.query.isNotEmpty()) {
                        val query = searchView.query.toString().lowercase()
                        val filteredChatGroups = ArrayList<ChatGroup>()
                        for (chatGroup in allChatGroups) {
                            // Name and description match without regard to case, while tags use
                            // plain contains with the lowercased query. Example: "Ana" becomes
                            // "ana" and matches the group named "Banana".
                            if (chatGroup.groupName.lowercase().contains(query, true) ||
                                    chatGroup.groupDescription?.contains(query, true) == true ||
                                    chatGroup.tags?.contains(query) == true) {
                                filteredChatGroups.add(chatGroup)
                            }
                        }

                        barFilteredChatGroups = filteredChatGroups
                    }
                },
                completion = {
                    refreshListView()
                })
    }

    /**
     * The adapter is created lazily on the first refresh, using the application context, which
     * needs the fragment attached to an activity. Later calls pass the new list into that same
     * adapter.
     */
    private fun refreshListView() {
        if (chatGroupsListAdapter != null) {
            chatGroupsListAdapter?.updateData(barFilteredChatGroups)
            chatGroupsListAdapter?.notifyDataSetChanged()
        }
        else {
            chatGroupsListAdapter = ChatGroupsListAdapter(activity!!.applicationContext, barFilteredChatGroups)
            listView.adapter = chatGroupsListAdapter
            chatGroupsListAdapter?.notifyDataSetChanged()
        }

        //Check whether any chat has unread messages
        var hasBadgeCount = false
        // Scans allChatGroups rather than the filtered list, so search text never hides the badge.
        for (chatGroup in allChatGroups) {
            // Unread count is messageCount minus ackMessageCount. Example: 12 - 9 = 3 turns the
            // badge on. A missing liveInfo or groupMember counts as 0.
            if (((chatGroup.liveInfo?.messageCount ?: 0) - (chatGroup.groupMember?.ackMessageCount ?: 0)) > 0) {
                hasBadgeCount = true
                break
            }
        }

        EventBus.getDefault().post(MainTabFragment.BadgeEvent(1, hasBadgeCount))
    }

    private fun loadServerData() {
        // Replacing the cache drops live infos received before this request. Only those that
        // arrive while the request runs are merged by the callbacks.
        this.cachedChatGroupLiveInfos = ArrayList()

        // Load directs
        webServiceManager.getChatGroups(true, didGetChatGroups, didFailGetChatGroups)
    }

    //**********************************************
    //region DidSelectDirectEvent
    //**********************************************

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DidSelectDirectEvent) {
        popFragment("contactsFragment")
        gotoChatGroup(event.chatGroup)
        // A selected group missing from allChatGroups triggers a reload, so the group appears in
        // the list.
        if (allChatGroups.firstOrNull { it: ChatGroup -> it.groupId == event.chatGroup.groupId } == null) {
            loadServerData()
        }
    }

    //endregion

    //**********************************************
    //region UpdateGroupMemberEvent
    //**********************************************

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GroupsFragment.UpdateGroupMemberEvent) {
        val groupMember = event.groupMember

        // Only a member whose group is already listed is stored locally and applied. The refresh
        // recalculates the badge without reordering.
        val chatGroup = allChatGroups.firstOrNull { it.groupId == groupMember.groupId }
        if (chatGroup != null) {
            chatGroup.groupMember = groupMember
            DataManager.addOrUpdateGroupMember(groupMember)

            refreshListView()
        }
    }

    //endregion

    //**********************************************
    //region checkOpenOnNotification
    //**********************************************

    private fun checkOpenOnNotification() {
        // Acts only when the pending launch target is a direct. The id is cleared before the
        // lookup, so a given target is tried once even if its group is not in the list. This runs
        // after each server callback.
        if (PushNotificationManager.getSharedInstance().chatGroupToOpenOnLaunchIsDirect) {
            val chatGroupIdToOpenOnLaunch = PushNotificationManager.getSharedInstance().chatGroupIdToOpenOnLaunch
            PushNotificationManager.getSharedInstance().chatGroupIdToOpenOnLaunch = null

            val chatGroup = allChatGroups.firstOrNull { it.groupId == chatGroupIdToOpenOnLaunch }
            if (chatGroup != null) {
                gotoChatGroup(chatGroup)
            }
        }
    }

    //endregion

    private fun gotoChatGroup(chatGroup: ChatGroup) {
        // Recording the id before the push tells the realtime callbacks which chat is open until
        // onAppear clears it.
        this.currentChatGroupId = chatGroup.groupId

        val chatFragment = ChatFragment()
        chatFragment.currentChatGroup = chatGroup
        pushFragment(chatFragment, "chatFragment", false)
    }

    private fun gotoContacts() {
        val contactsFragment = ContactsFragment()
        contactsFragment.chatGroups = this.allChatGroups
        pushFragment(contactsFragment, "contactsFragment", false)
    }

    override fun shouldBack(): Boolean {
        return true
    }

    //**********************************************
    //region Actions
    //**********************************************

    var didGetChatGroups: (WebServiceAction, Any?) -> Unit = { action, response ->
        // Reset loadServerDataAction
        this.loadServerDataAction = null

        this.activityIndicator.visibility = View.GONE

        val loadedChatGroups = response as ArrayList<ChatGroup>

        //Are there chatGroupLiveInfos that were received during the call to the server?
        for (chatGroupLiveInfo in cachedChatGroupLiveInfos) {
            // Each cached live info replaces the liveInfo of the loaded group with the same id,
            // and that group is persisted. Infos for groups not in the response are dropped.
            loadedChatGroups.firstOrNull { it.groupId == chatGroupLiveInfo.groupId }?.let {
                it.liveInfo = chatGroupLiveInfo

                //Save in the local DB
                DataManager.saveChatGroup(it)
            }
        }

        this.allChatGroups = loadedChatGroups
        sortAndRefresh()

        AltoUtil.execute (
            runnable = {
                DataManager.saveChatGroups(allChatGroups)
            },
            completion = null)

        this.isSync = true
        this.firstLoadDone = true

        checkOpenOnNotification()
    }

    /**
     * The current list is kept and cached live infos are applied to it. isSync is left unchanged,
     * so later messages keep being cached and keep requesting reloads.
     */
    var didFailGetChatGroups: (WebServiceAction?, AltoReturnCode) -> Unit = { action, error ->
        // Reset loadServerDataAction
        this.loadServerDataAction = null

        this.activityIndicator.visibility = View.GONE

        //Are there chatGroupLiveInfos that were received during the call to the server?
        for (chatGroupLiveInfo in cachedChatGroupLiveInfos) {
            allChatGroups.firstOrNull { it.groupId == chatGroupLiveInfo.groupId }?.let {
                it.liveInfo = chatGroupLiveInfo

                //Save in the local DB
                DataManager.saveChatGroup(it)
            }
        }

        sortAndRefresh()

        checkOpenOnNotification()
    }

    //endregion

    //**********************************************
    //region RealtimeObservers
    //**********************************************

    var userConnectedEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { error, args ->
        this.activityIndicator.visibility = View.VISIBLE

        // Load data from server
        loadServerData()
    }

    /**
     * Applies a message's live info only when there is no error and both payload entries have the
     * expected types. Otherwise only an OutOfSync error has any effect.
     */
    var newChatMessageEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { error, args ->
        val chatMessage = args?.get("chatMessage") as? ChatMessage
        val chatGroupLiveInfo = args?.get("chatGroupLiveInfo") as? ChatGroupLiveInfo
        if (error == null && chatMessage != null && chatGroupLiveInfo != null) {
            // Is sync?
            if (isSync) {
                val chatGroup = allChatGroups.firstOrNull { it.groupId == chatGroupLiveInfo.groupId }
                if (chatGroup != null) {
                    chatGroup.liveInfo = chatGroupLiveInfo

                    // A message sent by the current user counts as read
                    if (chatGroupLiveInfo.lastMessageUserId == webServiceManager.getCurrentUser()?.userId) {
                        // A message sent by the current user counts as read. Setting the ack count
                        // to messageCount makes that group's unread difference 0.
                        chatGroup.groupMember!!.ackMessageCount = chatGroupLiveInfo.messageCount
                        chatGroup.groupMember!!.lastReadMessageId = chatGroupLiveInfo.lastMessageId
                    }

                    // Reorder
                    sortAndRefresh()

                    // Save the change in the local db
                    DataManager.saveChatGroup(chatGroup!!)

                    // Play the incoming sound only when no chat is open
                    if (currentChatGroupId == null) {
                        // Plays the incoming sound only when no chat from this list is open.
                        SoundManager.getSharedInstance().playMessageIn(activity!!)
                    }
                    else if (currentChatGroupId == null || currentChatGroupId == chatMessage.groupId) {
                    }
                    else if (chatMessage.userId != webServiceManager.getCurrentUser()?.userId) {
                        // A message of another chat than the open one shows as a popup
                        EventBus.getDefault().post(MainActivity.ShowChatMessagePopupEvent(chatMessage, false))
                    }
                }
                else {
                    // Unknown chat group: reload from server if no load is running
                    if (loadServerDataAction == null) {
                        // A group that is not listed yet is picked up by reloading from the
                        // server.
                        activityIndicator.visibility = View.VISIBLE
                        loadServerData()
                    }
                }
            }
            else {
                // Not in sync: cache the chatGroupLiveInfo until the server data is loaded
                cachedChatGroupLiveInfos.add(chatGroupLiveInfo!!)

                // Every unsynced message can start a reload, but only while loadServerDataAction
                // is null.
                if (loadServerDataAction == null) {
                    activityIndicator.visibility = View.VISIBLE
                    loadServerData()
                }
            }
        }
        else if (error == RealtimeObserver.ObserverError.OutOfSync) {
            // Switches to caching mode so live infos wait for the reload triggered below.
            this.isSync = false

            // There is no loadServerData is processing?
            if (loadServerDataAction == null) {
                activityIndicator.visibility = View.VISIBLE
                loadServerData()
            }
        }
    }

    /**
     * Handles updates like new messages, but with no sound, popup or read marking. Updates for
     * unlisted groups are ignored, and isSync is not checked.
     */
    var chatMessageUpdateEventBlock: (RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit = { error, args ->
        val chatMessage = args?.get("chatMessage") as? ChatMessage
        val chatGroupLiveInfo = args?.get("chatGroupLiveInfo") as? ChatGroupLiveInfo
        if (error == null && chatMessage != null && chatGroupLiveInfo != null) {
            val chatGroup = allChatGroups.firstOrNull { it.groupId == chatGroupLiveInfo.groupId }
            if (chatGroup != null) {
                chatGroup.liveInfo = chatGroupLiveInfo

                // Reorder
                sortAndRefresh()

                // Save the change in the local db
                DataManager.saveChatGroup(chatGroup!!)
            }
        }
        else if (error == RealtimeObserver.ObserverError.OutOfSync) {
            this.isSync = false

            // There is no loadServerData is processing?
            if (loadServerDataAction == null) {
                // Unlike the other reload paths, this one does not show the activity indicator.
                loadServerData()
            }
        }
    }

    //endregion
}
