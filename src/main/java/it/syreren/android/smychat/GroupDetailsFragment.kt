/*
 * Displays one chat group's name, description and creation date, the current user's role and join
 * date, the avatar and a notifications switch, and lets the user mute or unmute the group for
 * themselves. The creator sets currentChatGroup, or setupFragment restores it from the saved
 * bundle, and refreshFields then copies it into the views bound in onCreateView. Toggling the
 * switch sends an edited copy of the member to the web service. The success or failure callback
 * redraws the fields, and success also broadcasts the updated member on EventBus. A toolbar item
 * opens the member list.
 */
package it.syreren.android.smychat

import android.annotation.SuppressLint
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
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil
import com.privezo.alto.CircleImageView
import com.privezo.alto.TouchImageView
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.syreren.ChatGroup
import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.text.SimpleDateFormat

import org.greenrobot.eventbus.EventBus

class GroupDetailsFragment : AltoFragment() {

    private val webServiceManager: WebServiceManager = WebServiceManager.sharedInstance
    /**
     * Evaluated when the fragment is constructed, so construction throws if the manager has no
     * current user.
     */
    private val currentUser = webServiceManager.currentUser!!

    /**
     * Must be assigned before setupFragment runs on first creation, or reading it throws. It is
     * written to and read back from the instance state under the key "currentChatGroup".
     */
    lateinit var currentChatGroup: ChatGroup

    // MARK: - UI
    private lateinit var rootView: View
    private lateinit var activityIndicator: ProgressBar
    private lateinit var imgAvatar: CircleImageView
    private lateinit var lblGroupName: TextView
    private lateinit var lblGroupDescription: TextView
    private lateinit var lblCreationDate: TextView
    private lateinit var lblRole: TextView
    private lateinit var lblJoinDate: TextView
    private lateinit var swtEnableNotifications : Switch

    // MARK: - AltoFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_group_details, null)
        activityIndicator = rootView.findViewById(R.id.activityIndicator)
        imgAvatar = rootView.findViewById(R.id.imgAvatar)
        imgAvatar.setOnClickListener {
            showGroupAvatar()
        }
        lblGroupName = rootView.findViewById(R.id.lblGroupName)
        lblGroupDescription = rootView.findViewById(R.id.lblGroupDescription)
        lblCreationDate = rootView.findViewById(R.id.lblCreationDate)
        lblRole = rootView.findViewById(R.id.lblRole)
        lblJoinDate = rootView.findViewById(R.id.lblJoinDate)
        swtEnableNotifications = rootView.findViewById(R.id.swtEnableNotifications)
        swtEnableNotifications.setOnClickListener {
            // The click arrives after the switch has flipped, so isChecked is already the new
            // state. Checked means notifications on, so turning the switch off passes isMute =
            // true.
            setGroupMemberMute(swtEnableNotifications.isChecked.not())
        }
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first drops any items already in the menu, so only this fragment's menu is
        // shown.
        menu.clear()
        inflater.inflate(R.menu.group_details_fragment_right_menu, menu)
        // The icon is tinted white. If the drawable cannot be loaded, the item's icon is set to
        // null.
        val membersDrawable = ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_users)
        if (membersDrawable != null) {
            membersDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        menu.findItem(R.id.action_goto_members).setIcon(membersDrawable)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_goto_members) {
            gotoMembers()
        }
        // The superclass result is returned even when the members item was handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun setupFragment(savedInstanceState: Bundle?) {

        // On first creation the bundle is null and the group set by the creator is kept. After
        // recreation the restored copy replaces it.
        if (savedInstanceState != null) {
            currentChatGroup = savedInstanceState.getSerializable("currentChatGroup") as ChatGroup
        }

        refreshFields()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("currentChatGroup", currentChatGroup)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Requires that the group's groupMember is non-null, because the switch state is read from it
     * with !!. Role and join date are read null-safely.
     */
    private fun refreshFields() {

        // Dates appear as two-digit day, two-digit month and four-digit year, separated by
        // slashes.
        @SuppressLint("SimpleDateFormat")
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")

        lblGroupName.text = currentChatGroup.groupName
        lblGroupDescription.text = currentChatGroup.groupDescription
        lblCreationDate.text = dateFormat.format(currentChatGroup.creationDate)

        lblRole.text = currentChatGroup.groupMember?.role?.getDescription(applicationContext!!)
        lblJoinDate.text = currentChatGroup.groupMember?.joinDate?.let { dateFormat.format(it) }
        swtEnableNotifications.isChecked = !currentChatGroup.groupMember!!.isMute

        Picasso.get().load(currentChatGroup.imageUrl)
                .placeholder(R.drawable.picture_placeholder)
                .into(imgAvatar)
    }

    /**
     * Opens a fullscreen dialog with a zoomable copy of the group image. The dialog's own spinner
     * stays visible until Picasso reports success or error.
     */
    private fun showGroupAvatar() {

        val builder = AlertDialog.Builder(activity!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_fullscreen_picture, null)
        val imgMedia = dialogView.findViewById<TouchImageView>(R.id.imgMedia)
        val activityIndicator = dialogView.findViewById<ProgressBar>(R.id.activityIndicator)
        activityIndicator.visibility = View.VISIBLE

        val picassoCallback = object: com.squareup.picasso.Callback {
            override fun onSuccess() {
                activityIndicator.visibility = View.GONE
                // Resets the zoom to its minimum once the image has loaded.
                imgMedia.zoom = imgMedia.minZoom
            }

            override fun onError(e: Exception) {
                activityIndicator.visibility = View.GONE
            }
        }

        Picasso.get().load(currentChatGroup.imageUrl)
                .into(imgMedia, picassoCallback)
        builder.setView(dialogView)

        val dialog = builder.create()
        showDialog(dialog)
    }

    private fun setGroupMemberMute(isMute: Boolean) {
        // Works on a deep copy, so the stored member keeps its old isMute until the server
        // confirms the change.
        val groupMember = AltoUtil.deepCopy(currentChatGroup.groupMember!!) as GroupMember
        groupMember.isMute = isMute
        activityIndicator.visibility = View.VISIBLE
        webServiceManager.updateGroupMember(groupMember, didUpdateGroupMember, didFailUpdateGroupMember)
    }

    /**
     * On success the response is cast to GroupMember and replaces the group's member. The fields
     * are redrawn from it, and a GroupsFragment.UpdateGroupMemberEvent is posted on the default
     * EventBus.
     */
    var didUpdateGroupMember = { _: WebServiceAction, response: Any? ->
        activityIndicator.visibility = View.GONE

        val updatedGroupMember = response as GroupMember
        currentChatGroup.groupMember = updatedGroupMember
        refreshFields()

        EventBus.getDefault().post(GroupsFragment.UpdateGroupMemberEvent(updatedGroupMember))
    }

    /**
     * On failure the error is reported with the error_saving_data message. refreshFields then sets
     * the switch back from the unchanged stored member, undoing the user's toggle.
     */
    var didFailUpdateGroupMember  = { _: WebServiceAction, error: AltoReturnCode ->
        activityIndicator.visibility = View.GONE
        WebServiceManager.manageWebServiceFail(applicationContext!!, error, getString(R.string.error_saving_data), null, true)
        refreshFields()
    }

    private fun gotoMembers() {
        val groupMembersFragment = GroupMembersFragment()
        // The members fragment receives a reference to this same ChatGroup object.
        groupMembersFragment.currentChatGroup = currentChatGroup
        pushFragment(groupMembersFragment, "groupMembersFragment", false)
    }

    override fun shouldBack(): Boolean {
        return true
    }
}
