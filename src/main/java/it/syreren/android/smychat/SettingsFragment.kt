/*
 * Settings screen offering logout, a jump to the permissions screen and the app version label.
 * Logout goes through a confirm dialog, then logout() shows a spinner and calls the shared
 * WebServiceManager with didLogout and didFailLogout. Each callback acts only if the view binding
 * still exists. Success wipes local data, posts a sticky LogoutEvent and restarts at LoginActivity
 * in a new task. Failure hands the return code to manageWebServiceFail.
 */
package it.syreren.android.smychat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoReturnCode
import com.privezo.alto.AltoUtil
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.databinding.FragmentSettingsBinding
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import org.greenrobot.eventbus.EventBus

class SettingsFragment : AltoFragment() {

    private var b: FragmentSettingsBinding? = null
    /**
     * Shared instance, fetched once per fragment; the logout callbacks below are passed to it.
     */
    private val webServiceManager = WebServiceManager.getSharedInstance()

    /**
     * Runs after a successful server logout; the action and payload arguments are ignored.
     */
    private val didLogout: (WebServiceAction, Any?) -> Unit = { action, _ ->
        if (b != null && b!!.rootView != null) {
            b!!.activityIndicator.visibility = View.GONE

            // Local data is wiped only after the server logout succeeds. The binding is cleared
            // with the view, so a fragment already left skips this.
            DataManager.deleteAll(activity!!)

            // Posted sticky so that a subscriber registering after this point still receives the
            // event.
            EventBus.getDefault().postSticky(LoginActivity.LogoutEvent())

            val startIntent = Intent(activity, LoginActivity::class.java)
            // Clearing the task removes every activity behind, so back navigation cannot return to
            // screens of the logged-out session.
            startIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(startIntent)
        }
    }

    /**
     * The action may be null here; only the return code is forwarded, together with the logout
     * error message.
     */
    private val didFailLogout: (WebServiceAction?, AltoReturnCode) -> Unit = { action, error ->
        if (b != null && b!!.rootView != null) {
            b!!.activityIndicator.visibility = View.GONE

            WebServiceManager.manageWebServiceFail(requireContext(), error, getString(R.string.error_logging_out), null, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked; there the menu is emptied, so this
        // screen shows no items added earlier by the activity or other fragments.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        b = FragmentSettingsBinding.inflate(inflater).apply {
            btnLogout.setOnClickListener {
                // Logout runs only on the yes choice; the no handler is empty, so declining does
                // nothing.
                AltoUtil.showYesOrNoDialog(requireContext(), getString(R.string.confirm_clear_data_and_logout), getString(R.string.yes), {
                    logout()
                }, getString(R.string.no), { })
            }

            btnPermissions.setOnClickListener {
                gotoPermissions()
            }

            lblVersion.text = AltoUtil.getAppVersion(requireContext())
        }

        return b!!.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        b = null
    }

    override fun setupFragment(savedInstanceState: Bundle?) {

        // Skipped when restored from saved state, so reloadData runs only on a fresh creation.
        if(savedInstanceState == null) {
            reloadData()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun gotoPermissions() {
        val intent = Intent(requireActivity(), PermissionsActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK drops this activity and fragment, leaving
            // PermissionsActivity alone; its restart button leads back to MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    private fun logout() {
        // Whichever callback runs hides the spinner, but only while the binding still exists.
        b!!.activityIndicator.visibility = View.VISIBLE

        webServiceManager.logout(
            didLogout,
            didFailLogout
        )
    }

    private fun reloadData() {

    }

    override fun shouldBack(): Boolean {
        return true
    }
}
