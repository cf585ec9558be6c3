/*
 * Shows the topics of one chat group, lets the user narrow them by type and by search text, and
 * reports the chosen topic through EventBus as a DidSelectTopicEvent. Data moves in stages:
 * reloadData fetches the server list into allTopics, filterAndRefresh keeps the types that match
 * currentFilter and sorts them, barFilterAndRefresh narrows that result by the search query, and
 * refreshListView hands the final list to the adapter. currentChatGroup must be assigned before
 * setupFragment runs without saved state, because reloadData reads its groupId. Choosing a machine
 * topic first offers to create a ticket.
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

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.adapters.TopicsListAdapter
import it.syreren.android.smychat.databinding.FragmentTopicsBinding
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.ChatGroupTopic
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import org.greenrobot.eventbus.EventBus

class TopicsFragment : AltoFragment() {

    //region Filter enum
    enum class Filter(val value: Int) {
        /**
         * Values run 0 to 3 with no gaps, because the filter menu item moves to the next filter by
         * adding 1 to the current value and relies on init returning null after Ticket to wrap
         * back to All.
         */
        All(0),
        Misc(1),
        Machine(2),
        Ticket(3);

        companion object {
            // Shared Functions
            fun init(value: Int?): Filter? {
                // Returns the entry whose value matches. A null value, or a value outside 0 to 3
                // such as 4, gives null, and callers turn that null into All.
                for (status in values()) {
                    if (value != null && status.value == value) {
                        return status
                    }
                }
                return null
            }
        }

        fun fontAwesomeIcon(context: Context): String? {
            return when (this) {
                All -> context.getString(R.string.fa_tags_solid)
                Misc -> context.getString(R.string.fa_tag_solid)
                Machine -> context.getString(R.string.fa_cog_solid)
                Ticket -> context.getString(R.string.fa_ticket_alt_solid)
                else -> null
            }
        }
    }
    //endregion

    //region Events
    class DidSelectTopicEvent(
        var chatGroupTopic: ChatGroupTopic?
    )
    //endregion

    //region First
    private var b: FragmentTopicsBinding? = null
    //endregion

    //region Properties
    private var webServiceManager = WebServiceManager.sharedInstance

    private var firstLoadDone = false

    lateinit var currentChatGroup: ChatGroup

    private var topicsListAdapter: TopicsListAdapter? = null

    /**
     * allTopics is the full server list and is saved in the bundle. filteredTopics keeps only the
     * current type. barFilteredTopics is that list sorted and narrowed by the search text; it is
     * what the list view and the count label show.
     */
    private var allTopics: ArrayList<ChatGroupTopic> = ArrayList()
    private var filteredTopics: List<ChatGroupTopic> = listOf()
    private var barFilteredTopics: List<ChatGroupTopic> = listOf()

    private var currentFilter = Filter.All
    //endregion

    //region Callbacks
    var didCreateNewTicket: (WebServiceAction, Any?)->Unit = { action, value ->
        if (b?.rootView != null) {
            // The callback can arrive after onDestroyView has cleared b, so it does nothing unless
            // the view still exists. The success value becomes the topic text of a new Ticket
            // topic for the current group. That topic is posted as the selection.
            b!!.activityIndicator.visibility = View.GONE

            val topicStr = value as String

            val newChatGroupTopic = ChatGroupTopic()
            newChatGroupTopic.groupId = currentChatGroup.groupId
            newChatGroupTopic.topic = topicStr
            newChatGroupTopic.topicType = ChatGroupTopic.TopicType.Ticket

            EventBus.getDefault().post(
                DidSelectTopicEvent(
                    newChatGroupTopic
                )
            )
        }
    }

    var didFailCreateNewTicket: (WebServiceAction?, AltoReturnCode)->Unit = { action, error ->
        if (b?.rootView != null) {
            b!!.activityIndicator.visibility = View.GONE

            // The failure path only hides the indicator and passes the error code to the shared
            // failure handler, with the ticket-creation message.
            WebServiceManager.manageWebServiceFail(
                requireContext(),
                error,
                getString(R.string.error_creating_ticket),
                null,
                true
            )
        }
    }
    //endregion

    //region Inherited Functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Indispensabile per avere il riferimento al menu nella Fragment
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding lives only between onCreateView and onDestroyView. Every b!! here assumes
        // the view is alive, which is why the async callbacks test b before they use it.
        b = FragmentTopicsBinding.inflate(inflater)

        return b!!.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        b = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //region Listeners
        b!!.searchView.setOnClickListener {
            // A tap anywhere on the collapsed search view expands it for typing.
            b!!.searchView.isIconified = false
        }

        b!!.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(newText: String?): Boolean {
                // Submitting only drops focus to hide the keyboard, since results already follow
                // each text change.
                b!!.searchView.clearFocus()

                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                barFilterAndRefresh()

                return false
            }
        })

        b!!.listView.isClickable = true

        b!!.listView.setOnItemClickListener { parent, view, position, id ->
            val selectedTopic = topicsListAdapter?.getItem(position)
            // The type check also rejects a null item returned by the adapter.
            if (selectedTopic is ChatGroupTopic) {
                selectTopic(selectedTopic)
            }
        }

        b!!.swipeRefreshLayout.setOnRefreshListener {
            reloadData()
        }
        //endregion

        //region if first load page
        b!!.activityIndicator.visibility = View.GONE
        //endregion

        // A view made again for the same fragment shows the adapter it already has.
        b!!.listView.adapter = topicsListAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The menu is cleared before inflating, so repeated calls to this method do not add the
        // items twice.
        menu.clear()
        inflater.inflate(R.menu.topics_fragment_right_menu, menu)

        // Colore le filter icon in bianco
        val filterIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter)
        filterIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        menu.findItem(R.id.action_filter_topics).icon = filterIcon
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter_topics -> {
                // This cycles the filter. For example, Misc(1) becomes init(2) = Machine, and
                // Ticket(3) becomes init(4) = null, which falls back to All.
                currentFilter = Filter.init(currentFilter.value + 1) ?: Filter.All
                filterAndRefresh()
            }

            R.id.action_no_topic -> {
                // A null topic is posted as a selection, which means the user picked no topic.
                selectTopic(null)
            }

            else -> {
                // Ignore unknown menu item click
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        // On a fresh start the topics are fetched from the server. After recreation the list,
        // filter and group are read back under the same keys that onSaveInstanceState writes, and
        // no network call is made.
        if (savedInstanceState == null) {
            reloadData()
        }
        else {
            allTopics = savedInstanceState.getSerializable("allTopics") as ArrayList<ChatGroupTopic>

            currentFilter = Filter.init(savedInstanceState.getInt("currentFilter")) ?: Filter.All

            currentChatGroup = savedInstanceState.getSerializable("currentChatGroup") as ChatGroup

            filterAndRefresh()
        }

        // This runs at once with whatever barFilteredTopics holds at that moment. filterAndRefresh
        // calls it again when its work finishes, which updates the count.
        refreshFields()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable("allTopics", allTopics)

        outState.putInt("currentFilter", currentFilter.value)

        // currentChatGroup is lateinit, so it must have been set by the time state is saved.
        outState.putSerializable("currentChatGroup", currentChatGroup)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    //endregion

    //region Internal Functions
    private fun filterAndRefresh() {
        // The spinner stays visible until the second block of execute runs. That block first
        // checks b, because the view can be destroyed while the first block computes the lists.
        b!!.activityIndicator.visibility = View.VISIBLE

        AltoUtil.execute(
            {
                filteredTopics = arrayListOf()

                if (currentFilter == Filter.All) {
                    filteredTopics = allTopics
                }
                else if (currentFilter == Filter.Misc) {
                    filteredTopics = allTopics.filter { it.topicType == ChatGroupTopic.TopicType.Misc }
                }
                else if (currentFilter == Filter.Machine) {
                    filteredTopics = allTopics.filter { it.topicType == ChatGroupTopic.TopicType.Machine }
                }
                else if (currentFilter == Filter.Ticket) {
                    filteredTopics = allTopics.filter { it.topicType == ChatGroupTopic.TopicType.Ticket }
                }

                // Ordina per topic
                barFilteredTopics = ArrayList(filteredTopics.sortedWith(compareBy({ it.topic.toLowerCase() })))
            },
            {
                // The view may be gone by now (the screen was recreated or closed).
                if (b == null) return@execute
                b!!.swipeRefreshLayout.isRefreshing = false

                b!!.activityIndicator.visibility = View.GONE

                refreshListView()
                refreshFields()

                firstLoadDone = true
            }
        )
    }

    private fun barFilterAndRefresh() {
        b!!.activityIndicator.visibility = View.VISIBLE

        AltoUtil.execute(
            {
                // Each search restarts from filteredTopics, so deleting characters widens the
                // result again; sorted by topic as filterAndRefresh shows it.
                barFilteredTopics = filteredTopics.sortedWith(compareBy({ it.topic.toLowerCase() }))

                // Filtering is skipped when there is nothing to filter or the query is empty. The
                // match is a case-insensitive substring test, so the query "Pump" matches a topic
                // called "water pump".
                if (barFilteredTopics.isNotEmpty() && b!!.searchView.query.isNotEmpty()) {
                    val queryTxt = b!!.searchView.query.toString().toLowerCase()

                    barFilteredTopics = barFilteredTopics.filter { it.topic.toLowerCase().contains(queryTxt) }
                }
            },
            {
                if (b == null) return@execute
                b!!.activityIndicator.visibility = View.GONE

                refreshListView()
            }
        )
    }

    private fun refreshListView() {
        // The adapter is a field that outlives the view. It is created and attached only once;
        // later calls replace its data in place. onViewCreated attaches it again to a recreated
        // list view.
        if (topicsListAdapter !== null) {
            topicsListAdapter!!.updateData(barFilteredTopics)
            topicsListAdapter!!.notifyDataSetChanged()
        }
        else {
            topicsListAdapter = TopicsListAdapter(
                applicationContext!!,
                barFilteredTopics
            )

            b!!.listView.adapter = topicsListAdapter
            topicsListAdapter!!.notifyDataSetChanged()
        }
    }

    private fun reloadData() {
        // The refresh spinner is turned off either by the UI block in filterAndRefresh or by the
        // failure callback below.
        b!!.swipeRefreshLayout.isRefreshing = true

        webServiceManager.getChatGroupTopics(
            currentChatGroup.groupId!!,
            { action, value ->
                if (b?.rootView != null) {
                    // The new list replaces allTopics completely and is filtered again with the
                    // filter already selected, so a reload keeps the user's type choice.
                    allTopics = value as ArrayList<ChatGroupTopic>

                    filterAndRefresh()
                }
            },
            { action, altoReturnCode ->
                if (b?.rootView != null) {
                    // On failure the spinner stops and the error code goes to the shared handler
                    // with the data-retrieval message. The topics shown before stay in place.
                    b!!.swipeRefreshLayout.isRefreshing = false

                    WebServiceManager.manageWebServiceFail(
                        applicationContext!!,
                        altoReturnCode,
                        getString(R.string.error_retrieving_data),
                        null,
                        true
                    )
                }
            }
        )
    }
    //endregion

    private fun refreshFields() {
        // The label shows the glyph of the current filter, and the count is the size of the list
        // currently on screen.
        b!!.lblFilterType.text = currentFilter.fontAwesomeIcon(applicationContext!!)

        b!!.lblTopicsCount.text = "${barFilteredTopics.size}"
    }

    private fun selectTopic(chatGroupTopic: ChatGroupTopic?) {
        // There are three cases. A null topic is posted as is. A machine topic opens a yes/no
        // dialog. Any other topic is posted directly.
        if (chatGroupTopic == null){
            EventBus.getDefault().post(
                DidSelectTopicEvent(chatGroupTopic)
            )
        }
        else if (chatGroupTopic.topicType == ChatGroupTopic.TopicType.Machine) {
            AltoUtil.showYesOrNoDialog(
                requireContext(),
                getString(R.string.do_you_want_create_ticket),
                getString(R.string.yes),
                {
                    // Choosing yes does not post this machine topic. The selection is posted later
                    // by didCreateNewTicket, with a new Ticket topic built from the service
                    // result.
                    createTicket(chatGroupTopic)
                },
                getString(R.string.no),
                {
                    // Choosing no selects the machine topic itself, with no ticket.
                    EventBus.getDefault().post(
                        DidSelectTopicEvent(chatGroupTopic)
                    )
                }
            )
        }
        else {
            EventBus.getDefault().post(
                DidSelectTopicEvent(chatGroupTopic)
            )
        }
    }

    private fun createTicket(chatGroupTopic: ChatGroupTopic) {
        // The indicator shown here is hidden by whichever of the two ticket callbacks runs. The
        // topic's groupId and topic must both be non-null.
        b!!.activityIndicator.visibility = View.VISIBLE

        webServiceManager.createNewTicket(
            chatGroupTopic.groupId!!,
            chatGroupTopic.topic!!,
            didCreateNewTicket,
            didFailCreateNewTicket
        )
    }

    override fun shouldBack(): Boolean {
        return true
    }
}
