/*
 * Shows the signed-in user's profile fields and avatar, and lets the user view, replace or remove
 * that avatar. onCreate takes currentUser from the shared WebServiceManager, onCreateView binds
 * the lateinit views, and setupFragment then fills them through loadFields, so that order must
 * hold. The avatar dialog leads to the camera picker, the gallery picker or removal. Camera and
 * gallery results are both cropped square by UCrop, then uploaded. The upload callbacks copy the
 * returned URLs into currentUser, store it back in the manager and redraw the fields.
 */
package it.syreren.android.smychat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil
import com.privezo.alto.CircleImageView
import com.privezo.alto.TouchImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.yalantis.ucrop.UCrop

import it.syreren.android.smychat.media.CameraManager
import it.syreren.android.smychat.syreren.User
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import java.io.File

class ProfileFragment : AltoFragment() {
    //region Properties
    val USER_AVATAR_MAX_RES = 640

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

    private val webServiceManager = WebServiceManager.getSharedInstance()
    /**
     * Success handler shared by upload and removal. It casts the result to User, so any other
     * result type throws a ClassCastException. Only the two avatar URLs are taken from the result.
     * The rest of currentUser is kept, then saved back to the manager so other screens read the
     * new URLs.
     */
    private val didUploadUserAvatar: (WebServiceAction, Any?) -> Unit =  { webServiceAction, _result ->
        activityIndicator.visibility = View.GONE

        val result = _result as User
        currentUser.avatarUrl = result.avatarUrl
        currentUser.avatarThumbnailUrl = result.avatarThumbnailUrl
        webServiceManager.setCurrentUser(currentUser)

        loadFields()
    }
    /**
     * Like the success path, this hides the indicator and reloads the fields, so the avatar goes
     * back to the stored URL. A fragment already detached only hides the indicator.
     */
    private val didFailUploadUserAvatar: (WebServiceAction, AltoReturnCode) -> Unit =  didFail@{ webServiceAction, _altoReturnCode ->
        activityIndicator.visibility = View.GONE
        if (activity == null) {
            return@didFail // Fragment detached
        }

        WebServiceManager.manageWebServiceFail(activity!!, _altoReturnCode, getString(R.string.error_saving_data), null, true)

        loadFields()
    }

    private lateinit var currentUser: User

    /**
     * onActivityResult tells the camera result from the gallery result only by these request
     * codes, together with UCrop.REQUEST_CROP.
     */
    private val CAMERA_IMAGE_INTENT_CODE = 101
    private val GALLERY_IMAGE_INTENT_CODE = 102

    //endregion

    //region Fragment Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRootFragment = true
        // Later reads of currentUser, in loadFields and the upload callbacks, rely on this cast
        // succeeding. They also rely on this call running before any view is bound.
        currentUser = webServiceManager.getCurrentUser() as User
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No parent is passed, so the layout's own root layout params are not resolved against the
        // container.
        rootView = inflater.inflate(R.layout.fragment_profile, null)

        activityIndicator = rootView.findViewById(R.id.activityIndicator)
        imgAvatar = rootView.findViewById(R.id.imgAvatar)
        imgAvatar.setOnClickListener ({ v: View ->
            showAvatarDialog()
        })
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

        setTitle(getString(R.string.profile_fragment_title), null)

        // Clearing first drops any items already in the menu, so only this fragment's right-hand
        // menu is shown.
        menu.clear();
        inflater.inflate(R.menu.profile_fragment_right_menu, menu);

        // Tint Settings menu item
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_cogs)
        // The same drawable object is tinted, so it shows white whatever colour the resource
        // defines.
        drawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        menu.findItem(R.id.action_goto_settings).icon = drawable
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_goto_settings) {
            gotoSettings()
        }
        // The settings case still falls through to super, and its return value is what the caller
        // sees.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only a fresh start calls reloadData. Both a fresh start and a restore then fill the labels
     * from currentUser.
     */
    override fun setupFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
        } else {
            reloadData()
        }

        loadFields()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }
    //endregion

    //region Custom methods
    private fun loadFields () {
        lblFullName.text = currentUser.fullName
        lblUsername.text = currentUser.username
        lblCompany.text = currentUser.companyName
        lblDivision.text = currentUser.repartoName
        lblPhone.text = currentUser.phone
        lblMobile.text = currentUser.mobile
        lblEmail.text = currentUser.email

        // While the image loads, or when avatarUrl is null, the placeholder drawable is shown
        // instead.
        Picasso.get()
                .load(currentUser.avatarUrl)
                .placeholder(R.drawable.avatar_placeholder)
                .into(imgAvatar)
    }

    private fun showAvatarDialog() {
        // The `!!` throws if the fragment is no longer attached to an activity when the avatar is
        // tapped.
        val dialogBuilder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_profile_avatar, null)
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        // Each button runs its action and then dismisses the dialog. Cancel only dismisses.
        dialogView.findViewById<Button>(R.id.btnShow).setOnClickListener {
            showUserAvatar()
            dialog.dismiss()
        }
        dialogView.findViewById<Button>(R.id.btnCameraImage).setOnClickListener {
            CameraManager.getSharedInstance().openCameraImagePicker(this)
            dialog.dismiss()
        }
        dialogView.findViewById<Button>(R.id.btnLoadImage).setOnClickListener {
            openGalleryImagePicker()
            dialog.dismiss()
        }
        dialogView.findViewById<Button>(R.id.btnRemove).setOnClickListener {
            removeUserAvatar()
            dialog.dismiss()
        }
        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        showDialog(dialog)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Camera and gallery results take no action unless they are RESULT_OK. A cancelled picker
        // leaves the avatar unchanged.
        if (requestCode == CAMERA_IMAGE_INTENT_CODE && resultCode == Activity.RESULT_OK) {
            if (CameraManager.getSharedInstance().tmpMediaUri != null) {
                // The crop source is the file tmpCameraImage in the app's files directory, not
                // tmpMediaUri itself. tmpMediaUri only decides whether a capture is assumed to
                // exist.
                val sourceUri = Uri.fromFile(File(context!!.getFilesDir().getPath() + File.separator + "tmpCameraImage"))
                // Camera and gallery crops share one output file, so each crop overwrites the one
                // before. The result comes back under UCrop.REQUEST_CROP.
                UCrop.of(sourceUri, Uri.fromFile(File(context!!.getFilesDir().getPath() + File.separator + "tmpCroppedCameraImage")))
                        .withAspectRatio(1f, 1f)
                            .withMaxResultSize(USER_AVATAR_MAX_RES, USER_AVATAR_MAX_RES)
                        .start(context!!, this, UCrop.REQUEST_CROP)
            } else {
                AltoUtil.showToast(applicationContext!!, getString(R.string.error_retrieving_data))
            }
        } else if (requestCode == GALLERY_IMAGE_INTENT_CODE && resultCode == Activity.RESULT_OK) {
            var selectedImageUri: Uri? = null
            if (data != null) {
                // The gallery URI is handed to UCrop as is. UCrop reads the picked content and
                // writes the square copy into the files directory.
                selectedImageUri = data.data
            }
            if (selectedImageUri != null) {
                UCrop.of(selectedImageUri, Uri.fromFile(File(context!!.getFilesDir().getPath() + File.separator + "tmpCroppedCameraImage")))
                        .withAspectRatio(1f, 1f)
                            .withMaxResultSize(USER_AVATAR_MAX_RES, USER_AVATAR_MAX_RES)
                        .start(context!!, this, UCrop.REQUEST_CROP)
            } else {
                AltoUtil.showToast(applicationContext!!, getString(R.string.error_retrieving_data))
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            var selectedImageUri: Uri? = null
            if (data != null) {
                // UCrop.getOutput gives the file URI that was passed as the crop destination, so
                // its path names a local file.
                selectedImageUri = UCrop.getOutput(data)
            }
            if (selectedImageUri != null) {
                saveUserAvatar(File(selectedImageUri.path!!))
            } else {
                AltoUtil.showToast(applicationContext!!, getString(R.string.error_retrieving_data))
            }
        }
    }

    /**
     * The spinner stays visible until one of the two callbacks hides it.
     */
    private fun saveUserAvatar(avatarFile: File) {
        activityIndicator.visibility = View.VISIBLE
        webServiceManager.uploadUserAvatar(currentUser.userId, avatarFile, didUploadUserAvatar, didFailUploadUserAvatar)
    }

    private fun removeUserAvatar() {
        activityIndicator.visibility = View.VISIBLE

        // Removal uses the same upload call with a null file and the same callbacks. The new URLs
        // are whatever the server returns, which may be null.
        webServiceManager.uploadUserAvatar(currentUser.userId, null, didUploadUserAvatar, didFailUploadUserAvatar)
    }

    private fun showUserAvatar() {
        // Uses a full-screen, title-less theme so the zoomable image fills the screen.
        val dialogBuilder = AlertDialog.Builder(activity!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_fullscreen_picture, null)
        val imgMedia = dialogView.findViewById<TouchImageView>(R.id.imgMedia)
        val imgLoadingIndicator = dialogView.findViewById<ProgressBar>(R.id.activityIndicator)
        // Without an avatar no request starts and no callback comes, so no spinner shows.
        imgLoadingIndicator.visibility = if (currentUser.avatarUrl != null) View.VISIBLE else View.GONE
        val imageLoadedCallback = object : Callback {
            override fun onSuccess() {
                imgLoadingIndicator.visibility = View.GONE
                // Once the bitmap is in place, the zoom is reset to its minimum so the whole
                // picture is visible.
                imgMedia.setZoom(imgMedia.minZoom)
            }

            override fun onError(e: Exception) {
                imgLoadingIndicator.visibility = View.GONE
            }
        }
        // The spinner is hidden in both onSuccess and onError, so a failed load does not leave it
        // spinning.
        Picasso.get().load(currentUser.avatarUrl).into(imgMedia, imageLoadedCallback)
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        showDialog(dialog)
    }

    private fun openGalleryImagePicker() {
        val intent = Intent()
        // ACTION_GET_CONTENT with an image MIME type lets any app that offers images answer. The
        // chosen item's URI comes back in data.data under GALLERY_IMAGE_INTENT_CODE.
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent, GALLERY_IMAGE_INTENT_CODE)
    }

    private fun reloadData () {
    }

    private fun gotoSettings () {
        // Settings is pushed on top of this fragment with the tag "settingsFragment".
        pushFragment(SettingsFragment(), "settingsFragment", false)
    }

    override fun shouldBack(): Boolean {
        return true
    }

    //endregion
}
