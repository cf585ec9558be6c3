/*
 * Shows the user's contacts in a searchable, pull-to-refresh list and opens a direct chat when a
 * contact is tapped. setupFragment either calls reloadData, which fetches contacts through
 * WebServiceManager, or restores allContacts and chatGroups from the AppDelegate snapshot written
 * in onSaveInstanceState. On success, the contacts land in allContacts and barFilterAndRefresh
 * narrows them by the search text into barFilteredContacts, which refreshListView hands to the
 * adapter. A tap looks up or creates a direct ChatGroup, and both paths post DidSelectDirectEvent
 * on EventBus.
 */
package it.syreren.android.smychat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.adapters.ContactsListAdapter
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.util.Locale

import org.greenrobot.eventbus.EventBus

class ContactsFragment : AltoFragment() {
    private val webServiceManager = WebServiceManager.sharedInstance
    private lateinit var rootView: View
    private lateinit var searchView: SearchView
    private lateinit var listView: ListView
    private var contactsListAdapter: ContactsListAdapter? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var activityIndicator: ProgressBar

    private var allContacts = arrayListOf<User>()
    private var barFilteredContacts: List<User> = emptyList()
    /**
     * Non-null while a newDirect request is pending, and the item click handler ignores taps until
     * didNewDirect or didFailNewDirect clears it, so one tap cannot start two requests.
     */
    private var newDirectAction: WebServiceAction? = null

    /**
     * Only assigned here on restore, so it must be set from outside before a tap or
     * onSaveInstanceState, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var chatGroups: ArrayList<ChatGroup>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_contacts, null)

        searchView = rootView.findViewById(R.id.searchView)
        // Tapping anywhere on the collapsed search field expands it, not only its icon.
        searchView.setOnClickListener { searchView.setIconified(false) }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every text change re-runs the filter. Returning false leaves the default SearchView
            // handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                barFilterAndRefresh()
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()
                return false
            }
        })

        listView = rootView.findViewById(R.id.listView)
        listView.isClickable = true
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, pos, id ->
            val user: User? = contactsListAdapter?.getItem(pos) as? User

            if (user != null && newDirectAction == null) {
                selectOrCreateDirect(user)
            }
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener { reloadData() }

        activityIndicator = rootView.findViewById(R.id.activityIndicator)
        activityIndicator.visibility = View.GONE

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops every menu item, so this fragment contributes no options menu entries.
        menu.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any options item selection empties the search text without submitting it.
        searchView.setQuery("", false)
        return super.onOptionsItemSelected(item)
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            reloadData()
        } else {
            // The hard cast throws if no bundle was stored under this key, so a restore depends on
            // onSaveInstanceState having written one earlier.
            val bundle: Bundle = AppDelegate.getInstance()
                    .snapshot.get("ContactsFragmentBundle") as Bundle

            allContacts = bundle["allContacts"] as ArrayList<User>
            chatGroups = bundle["chatGroups"] as ArrayList<ChatGroup>
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state goes into the app-level snapshot rather than outState, and setupFragment reads
        // it back from there.
        val bundle = Bundle()
        bundle.putSerializable("allContacts", allContacts)
        bundle.putSerializable("chatGroups", chatGroups)
        AppDelegate.getInstance().snapshot.put("ContactsFragmentBundle", bundle)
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

    private fun barFilterAndRefresh() {
        activityIndicator.visibility = View.VISIBLE

        AltoUtil.execute(
            {
                // Starts from the full list. A filter applies only when there are contacts and the
                // query is non-empty. For example, the query "An" becomes "an" and matches "Diana
                // Rossi" and "Anna Bo" as case-insensitive substrings of fullName.
                barFilteredContacts = allContacts

                if (!barFilteredContacts.isEmpty() && searchView.query.isNotEmpty() ) {
                    val searchedStr = searchView.query.toString().lowercase(Locale.getDefault())
                    barFilteredContacts = allContacts.filter {
                        val value = it.fullName.lowercase(Locale.getDefault())
                        value.contains(searchedStr)
                    }
                }
            }, {
                // This second block runs after the filtering block and shows its result.
                activityIndicator.visibility = View.GONE
                refreshListView()
            }
        )
    }

    private fun refreshListView() {
        val currentAdapter: ContactsListAdapter? = contactsListAdapter

        // The adapter is built on the first refresh only. Later refreshes swap its data in place.
        if (currentAdapter != null) {
            // If the adapter already exists, only update data
            currentAdapter.updateData(barFilteredContacts)
            currentAdapter.notifyDataSetChanged()
        } else {
            // Throws if getApplicationContext() returns null.
            contactsListAdapter = ContactsListAdapter(getApplicationContext()!!, barFilteredContacts)

            listView.adapter = contactsListAdapter
            contactsListAdapter!!.notifyDataSetChanged()
        }
    }

    private fun reloadData() {
        // The spinner stays on until the success or failure handler turns it off.
        swipeRefreshLayout.isRefreshing = true
        webServiceManager.getContacts(didGetContacts, didFailGetContacts)
    }

    /**
     * Success handler passed to getContacts. It expects data to be an ArrayList<User>, and any
     * other type fails the cast.
     */
    var didGetContacts = { _: WebServiceAction, data: Any? ->
        swipeRefreshLayout.isRefreshing = false

        allContacts = data as ArrayList<User>
        barFilterAndRefresh()
    }

    /**
     * On failure, allContacts keeps its previous value, so the list still shows the old contacts,
     * and the error is reported through manageWebServiceFail.
     */
    var didFailGetContacts = { _: WebServiceAction?, error: AltoReturnCode ->
        swipeRefreshLayout.isRefreshing = false
        WebServiceManager.manageWebServiceFail(getApplicationContext()!!, error, getString(R.string.error_retrieving_data), null, true)
    }

    private fun selectOrCreateDirect(user: User) {
        // Matches a contact by directUserId. If several groups match, the first in chatGroups
        // wins.
        val directGroup: ChatGroup? = chatGroups.firstOrNull { g -> g.directUserId == user.userId }

        if (directGroup != null) {
            // Direct already exists
            // Notify the selection through the EventBus
            EventBus.getDefault().post(DirectsFragment.DidSelectDirectEvent(directGroup))
        } else {
            // Create new Direct
            activityIndicator.visibility = View.VISIBLE
            // Keeping the returned action blocks further taps until a handler resets it.
            newDirectAction = webServiceManager.newDirect(userId = user.userId,
                    successHandler = didNewDirect,
                    failHandler = didFailNewDirect)
        }
    }

    /**
     * Posts the same event as the existing-direct path, so listeners handle new and existing
     * directs alike.
     */
    var didNewDirect = { _: WebServiceAction, data: Any? ->
        activityIndicator.visibility = View.GONE
        newDirectAction = null

        val newChatDirect: ChatGroup = data as ChatGroup
        EventBus.getDefault().post(DirectsFragment.DidSelectDirectEvent(newChatDirect))
    }

    /**
     * Clearing newDirectAction here re-enables taps so the user can retry.
     */
    var didFailNewDirect = { _: WebServiceAction?, error: AltoReturnCode ->
        activityIndicator.visibility = View.GONE
        newDirectAction = null
        WebServiceManager.manageWebServiceFail(getApplicationContext()!!, error, getString(R.string.error_retrieving_data), null, true)
    }
}
