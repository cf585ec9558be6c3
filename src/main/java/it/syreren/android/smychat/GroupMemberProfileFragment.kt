/*
 * Shows a group member's profile. On a fresh start it asks the shared web service manager for the
 * full user record while a spinner shows, then fills the labels and avatar from that record. While
 * the record is absent, it falls back to the member's embedded smartUser summary and blanks the
 * contact fields. The views bound in onCreateView must exist before setupFragment runs, since
 * loadData and refreshFields use them. The member and any fetched user survive recreation through
 * the saved-state Bundle, and tapping the avatar opens a full-screen zoomable picture.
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
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.CircleImageView
import com.privezo.alto.TouchImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.syreren.GroupMember
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

class GroupMemberProfileFragment : AltoFragment() {
    /**
     * No initial value: the caller must assign it before setupFragment on a fresh start, or
     * loadData throws UninitializedPropertyAccessException; on restore it is read back from the
     * Bundle.
     */
    lateinit var currentGroupMember: GroupMember
    /**
     * Stays null until didGetUser delivers a result, and remains null after a failed fetch, which
     * is what sends refreshFields down its fallback branch.
     */
    private var currentUser: User? = null

    private lateinit var rootView: View
    private lateinit var activityIndicator: ProgressBar
    private lateinit var imgAvatar: CircleImageView
    private lateinit var lblFullName: TextView
    private lateinit var lblUsername: TextView
    private lateinit var lblCompany: TextView
    private lateinit var lblDivision: TextView
    private lateinit var lblPhone: TextView
    private lateinit var lblMobile: TextView
    private lateinit var lblEmail: TextView

    private val webServiceManager: WebServiceManager = WebServiceManager.getSharedInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called, so the menu clearing below would not
        // happen.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_group_member_profile, null)

        activityIndicator = rootView.findViewById(R.id.activityIndicator)
        imgAvatar = rootView.findViewById(R.id.imgAvatar)
        // The listener works before the fetch finishes; showMemberAvatar then uses whichever URL
        // is available at tap time.
        imgAvatar.setOnClickListener { showMemberAvatar() }
        lblFullName = rootView.findViewById(R.id.lblFullName)
        lblUsername = rootView.findViewById(R.id.lblUsername)
        lblCompany = rootView.findViewById(R.id.lblCompany)
        lblDivision = rootView.findViewById(R.id.lblDivision)
        lblPhone = rootView.findViewById(R.id.lblPhone)
        lblMobile = rootView.findViewById(R.id.lblMobile)
        lblEmail = rootView.findViewById(R.id.lblEmail)

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    override fun setupFragment(savedInstanceState: Bundle?) {
        // Only a fresh start calls the web service; a restored fragment reuses the saved objects
        // without refetching.
        if (savedInstanceState == null) {
            loadData()
        } else {
            // The non-null cast throws if the key is missing, so onSaveInstanceState must always
            // store the member.
            currentGroupMember = savedInstanceState.getSerializable("currentGroupMember") as GroupMember
            currentUser = savedInstanceState.getSerializable("currentUser") as? User // it can be null if web service failed
        }
        // Runs at once, even with the fetch still pending, so smartUser data shows first and is
        // replaced when didGetUser calls refreshFields again.
        refreshFields()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("currentGroupMember", currentGroupMember)

        // Skipped while the fetch is pending or after it failed, so on restore the key is absent
        // and the safe cast leaves currentUser null.
        currentUser?.let {
            outState.putSerializable("currentUser", it)
        }
    }

    override fun shouldBack(): Boolean {
        return true
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun loadData() {
        activityIndicator.visibility = View.VISIBLE
        // The callbacks are properties declared further down, but they are already initialised
        // during construction, before this method can run.
        webServiceManager.getUser(currentGroupMember.userId, didGetUser, didFailGetUser)
    }

    private fun refreshFields() {
        if (currentUser != null) {
            // refresh UI using full user detail
            lblFullName.text = currentUser?.fullName
            lblUsername.text = currentUser?.username
            lblCompany.text = currentUser?.companyName
            lblDivision.text = currentUser?.repartoName
            lblPhone.text = currentUser?.phone
            lblMobile.text = currentUser?.mobile
            lblEmail.text = currentUser?.email

            Picasso.get().load(currentUser?.avatarThumbnailUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .into(imgAvatar)
        } else {
            // user detail is not available (the get user api endpoint failed)
            lblFullName.text = currentGroupMember.smartUser?.fullName
            lblUsername.text = currentGroupMember.smartUser?.username
            lblCompany.text = currentGroupMember.smartUser?.companyName
            // smartUser does not carry these fields, so they are cleared rather than left showing
            // stale text.
            lblDivision.text = null
            lblPhone.text = null
            lblMobile.text = null
            lblEmail.text = null

            Picasso.get().load(currentGroupMember.smartUser?.avatarThumbnailUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .into(imgAvatar)
        }
    }

    private fun showMemberAvatar() {
        val builder = AlertDialog.Builder(activity!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_fullscreen_picture, null)

        val imgMedia = dialogView.findViewById<TouchImageView>(R.id.imgMedia)

        val activityIndicator = dialogView.findViewById<ProgressBar>(R.id.activityIndicator)
        activityIndicator.visibility = View.VISIBLE
        // Prefers the full-size avatarUrl; if the user was fetched but has no avatarUrl, it uses
        // the smartUser thumbnail, not the fetched user's thumbnail.
        Picasso.get()
            .load(if (currentUser != null && currentUser?.avatarUrl != null) currentUser?.avatarUrl else (currentGroupMember.smartUser?.avatarThumbnailUrl))
            .into(imgMedia, object : Callback {
                override fun onSuccess() {
                    activityIndicator.visibility = View.GONE
                    // Once the bitmap is in, zoom is reset to its minimum so the whole picture
                    // fits.
                    imgMedia.setZoom(imgMedia.minZoom)
                }

                override fun onError(e: Exception) {
                    // On failure only the spinner is hidden, and the image view stays empty.
                    activityIndicator.visibility = View.GONE
                }

            })

        builder.setView(dialogView)
        val dialog = builder.create()
        showDialog(dialog)
    }

    /**
     * The unchecked cast throws ClassCastException if the result is not a User.
     */
    private val didGetUser = { action: WebServiceAction, result: Any? ->
        activityIndicator.visibility = View.GONE
        currentUser = result as User
        refreshFields()
    }

    /**
     * Shows a generic retrieval error. currentUser stays null, so the smartUser fallback already
     * on screen remains.
     */
    private val didFailGetUser = { action: WebServiceAction?, error: AltoReturnCode ->
        activityIndicator.visibility = View.GONE
        WebServiceManager.manageWebServiceFail(
            activity!!,
            error,
            getString(R.string.error_retrieving_data),
            null,
            true
        )
    }

}
