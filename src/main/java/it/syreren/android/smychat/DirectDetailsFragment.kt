/*
 * Shows the profile of the other person in a direct chat, their online or last-access status, the
 * chat avatar, and a switch that mutes the chat's notifications. On a fresh start setupFragment
 * fetches the user from WebServiceManager; after a restore it only reads the chat group back from
 * the Bundle. Web-service callbacks, realtime events and the mute switch all end in refreshFields,
 * which redraws every label from currentUser or, while that is null, from currentChatGroup.
 * Realtime observers are registered in onStart and removed in onStop under a per-instance sender
 * id.
 */
package it.syreren.android.smychat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil
import com.privezo.alto.CircleImageView
import com.privezo.alto.TouchImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeObserver
import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import org.greenrobot.eventbus.EventBus

class DirectDetailsFragment : AltoFragment() {

    private lateinit var rootView: View
    private lateinit var activityIndicator: ProgressBar
    private lateinit var imgAvatar: CircleImageView
    private lateinit var lblLastAccess: TextView
    private lateinit var onlineView: View

    private lateinit var lblFullName: TextView
    private lateinit var lblUsername: TextView
    private lateinit var lblCompany: TextView
    private lateinit var lblDivision: TextView
    private lateinit var lblPhone: TextView
    private lateinit var lblMobile: TextView
    private lateinit var lblEmail: TextView

    private lateinit var swtEnableNotifications: Switch

    /**
     * Must be assigned before setupFragment runs on a fresh start, because loadData force-unwraps
     * its directUserId and refreshFields force-unwraps its groupMember.
     */
    lateinit var currentChatGroup: ChatGroup
    private var currentUser: User? = null

    /**
     * Every observer is added under this key, so removeAllObservers in onStop drops only this
     * fragment's observers.
     */
    private lateinit var realtimeObserverSenderId: String

    private var webServiceManager = WebServiceManager.sharedInstance
    private var realtimeManager = RealtimeManager.sharedInstance

    /**
     * The response is cast straight to User, so any other type throws here rather than leaving
     * stale fields.
     */
    private val didGetUser = { _: WebServiceAction, response: Any? ->
        activityIndicator.visibility = View.GONE

        currentUser = response as User
        refreshFields()
    }

    /**
     * Uses activity!!, so this assumes the fragment is still attached when the request fails.
     */
    private val didFailGetUser = { _: WebServiceAction, error: AltoReturnCode ->
        activityIndicator.visibility = View.GONE

        WebServiceManager.manageWebServiceFail(context = activity!!, errorCode = error, alternativeString = getString(R.string.error_retrieving_data), completion = null, isCancelable = true)
    }

    /**
     * The server's member replaces the one in the chat group, then it is posted on the default
     * EventBus so subscribers elsewhere get the new mute state.
     */
    var didUpdateGroupMember: ((WebServiceAction, Any?) -> Unit) = { _: WebServiceAction, response: Any? ->
        activityIndicator.visibility = View.GONE

        val groupMember = response as GroupMember
        currentChatGroup.groupMember = groupMember

        refreshFields()

        EventBus.getDefault().post(GroupsFragment.UpdateGroupMemberEvent(groupMember))
    }

    /**
     * The toggle was applied only to a copy, so refreshFields resets the switch from the unchanged
     * groupMember, undoing the user's tap.
     */
    var didFailUpdateGroupMember: ((WebServiceAction, AltoReturnCode) -> Unit) = { _: WebServiceAction, error: AltoReturnCode ->
        activityIndicator.visibility = View.GONE

        WebServiceManager.manageWebServiceFail(context = applicationContext!!, errorCode = error, alternativeString = getString(R.string.error_saving_data), completion = null, isCancelable = true)

        refreshFields()
    }

    /**
     * Re-issues the OnlinersUpdate subscription whenever a UserConnected event arrives.
     */
    var userConnectedEventBlock: ((RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit) = { _: RealtimeObserver.ObserverError?, _: HashMap<String, Any?>? ->
        startRealtimeObservers()
    }

    var onlinersUpdateEventBlock: ((RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit) = { _: RealtimeObserver.ObserverError?, _: HashMap<String, Any?>? ->
        refreshFields()
    }

    /**
     * A missing or non-String "userId" becomes null and matches only if directUserId is also null.
     * On a match lastAccess becomes now, so a user who leaves at 14:05 today shows "14:05" in
     * place of an older time.
     */
    var onlinerRemovedEventBlock: ((RealtimeObserver.ObserverError?, HashMap<String, Any?>?) -> Unit) = { _: RealtimeObserver.ObserverError?, data: HashMap<String, Any?>? ->
        val userId = data?.get("userId") as? String
        if (userId == currentChatGroup.directUserId) {
            currentUser?.lastAccess = Date()
            refreshFields()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_direct_details, null)

        activityIndicator = rootView.findViewById(R.id.activityIndicator)

        imgAvatar = rootView.findViewById(R.id.imgAvatar)
        imgAvatar.setOnClickListener {
            showGroupAvatar()
        }

        lblLastAccess = rootView.findViewById(R.id.lblLastAccess)
        onlineView = rootView.findViewById(R.id.onlineView)

        lblFullName = rootView.findViewById(R.id.lblFullName)
        lblUsername = rootView.findViewById(R.id.lblUsername)
        lblCompany = rootView.findViewById(R.id.lblCompany)
        lblDivision = rootView.findViewById(R.id.lblDivision)
        lblPhone = rootView.findViewById(R.id.lblPhone)
        lblMobile = rootView.findViewById(R.id.lblMobile)
        lblEmail = rootView.findViewById(R.id.lblEmail)
        swtEnableNotifications = rootView.findViewById(R.id.swtEnableNotifications)
        // A click listener, not a checked-change listener, so setting isChecked in refreshFields
        // sends no request. The click has already toggled the switch, so checked means
        // notifications on and mute is its negation.
        swtEnableNotifications.setOnClickListener { setGroupMemberMute(!swtEnableNotifications.isChecked) }

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Removes any items other menu owners added, leaving this screen without options.
        menu.clear()
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A new id per fresh instance keeps its observers apart from other screens' ones.
            realtimeObserverSenderId = UUID.randomUUID().toString()

            loadData()
        }
        else {
            // No request is made on restore, so currentUser stays null and the fields show the
            // group's own name and description.
            realtimeObserverSenderId = savedInstanceState.getString("realtimeObserverSenderId", UUID.randomUUID().toString())

            currentChatGroup = savedInstanceState.getSerializable("currentChatGroup") as ChatGroup
        }

        // On a fresh start this runs before the response arrives, so the group fallback shows
        // until didGetUser redraws.
        refreshFields()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the chat group is saved; the fetched user is not.
        outState.putSerializable("currentChatGroup", currentChatGroup)
    }

    override fun onStart() {
        super.onStart()

        // Observers are added before the subscription starts, so the first OnlinersUpdate has a
        // handler.
        addRealtimeObservers()
        startRealtimeObservers()
    }

    override fun onStop() {
        super.onStop()

        stopRealtimeObservers()
        removeRealtimeObservers()
    }

    private fun addRealtimeObservers() {
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.UserConnected, userConnectedEventBlock)
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.OnlinersUpdate, onlinersUpdateEventBlock)
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.OnlinerRemoved, onlinerRemovedEventBlock)
    }

    private fun removeRealtimeObservers() {
        realtimeManager.removeAllObservers(realtimeObserverSenderId)
    }

    private fun startRealtimeObservers() {
        // A null groupId asks for online-status updates not tied to one group.
        realtimeManager.observeEvent(groupId = null, eventType = RealtimeManager.RealtimeEventType.OnlinersUpdate)
    }

    private fun stopRealtimeObservers() {

    }

    private fun loadData() {
        activityIndicator.visibility = View.VISIBLE

        webServiceManager.getUser(userId = currentChatGroup.directUserId!!, onSuccess = didGetUser, onFail = didFailGetUser)
    }

    private fun refreshFields() {
        // Local copy allows a smart cast, since the property is a mutable var.
        val currentUser = currentUser

        if (currentUser != null) {
            lblFullName.text = currentUser.fullName
            lblUsername.text = currentUser.username
            lblCompany.text = currentUser.companyName
            lblDivision.text = currentUser.repartoName
            lblPhone.text = currentUser.phone
            lblMobile.text = currentUser.mobile
            lblEmail.text = currentUser.email

            // Online status comes from the manager's shared onliner ids; when online, the
            // last-access label is hidden.
            if (realtimeManager.onlinersIds.contains(currentUser.userId)) {
                onlineView.visibility = View.VISIBLE
                lblLastAccess.visibility = View.GONE
            }
            else {
                currentUser.lastAccess?.let {
                    val isToday = AltoUtil.isToday(date = it)
                    // Today's access shows only "HH:mm"; an older one also gets day, month and
                    // two-digit year.
                    val dateFormat = SimpleDateFormat(if (isToday) "HH:mm" else "dd/MM/yy HH:mm", Locale.getDefault())
                    lblLastAccess.text = dateFormat.format(it)
                } ?:
                run {
                    // A null lastAccess shows the "never accessed" string.
                    lblLastAccess.text = getString(R.string.group_access_never)
                }

                onlineView.visibility = View.GONE
                lblLastAccess.visibility = View.VISIBLE
            }
        }
        else {
            lblFullName.text = currentChatGroup.groupName
            lblCompany.text = currentChatGroup.groupDescription

            // Without user details, online status is still checked against the direct user's id,
            // and the other fields are blanked.
            onlineView.visibility = if (realtimeManager.onlinersIds.contains(currentChatGroup.directUserId)) View.VISIBLE else View.GONE
            lblLastAccess.text = null
            lblUsername.text = null
            lblDivision.text = null
            lblPhone.text = null
            lblMobile.text = null
            lblEmail.text = null
        }

        // The switch shows notifications enabled when the member is not muted; groupMember must be
        // non-null here.
        swtEnableNotifications.isChecked = !currentChatGroup.groupMember!!.isMute

        // The placeholder shows until the image loads or if it fails.
        Picasso.get().load(currentChatGroup.imageUrl).placeholder(R.drawable.avatar_placeholder).into(imgAvatar)
    }

    private fun showGroupAvatar() {
        // A full-screen, title-less theme makes the dialog cover the screen.
        val builder = AlertDialog.Builder(activity!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_fullscreen_picture, null)
        val imgFull: TouchImageView = dialogView.findViewById(R.id.imgMedia)
        val activityIndicatorFull: ProgressBar = dialogView.findViewById(R.id.activityIndicator)

        // The spinner hides on both success and error, so it never stays visible after loading
        // ends.
        activityIndicatorFull.visibility = View.VISIBLE
        Picasso.get().load(currentChatGroup.imageUrl).into(imgFull, object: Callback {
            override fun onError(e: Exception?) {
                activityIndicatorFull.visibility = View.GONE
            }

            override fun onSuccess() {
                activityIndicatorFull.visibility = View.GONE
                // Resets zoom to the minimum once the image is in place.
                imgFull.zoom = imgFull.minZoom
            }
        })

        builder.setView(dialogView)

        showDialog(builder.create())
    }

    private fun setGroupMemberMute(isMute: Boolean) {
        // A deep copy leaves currentChatGroup untouched until the server confirms, so a failure
        // needs no rollback beyond refreshFields.
        val groupMember = AltoUtil.deepCopy(currentChatGroup.groupMember!!) as GroupMember

        groupMember.isMute = isMute

        activityIndicator.visibility = View.VISIBLE

        webServiceManager.updateGroupMember(groupMember = groupMember, onSuccess = didUpdateGroupMember, onFail = didFailUpdateGroupMember)
    }

    override fun shouldBack(): Boolean = true
}
