/*
 * Base activity that shows fragments in one container and keeps a list of their tags beside the
 * fragment manager's back stack. gotoFragment swaps in a new root and resets that list.
 * pushFragment stacks a fragment and adds its tag. popFragment and back presses drop the top tag,
 * which calls onAppear on the fragment left on top. Back on a root fragment needs a second press
 * within two seconds to exit. Runtime permission requests are matched back to their callbacks by
 * request code, and each resume and pause is passed on to AltoApplication.
 */
package com.privezo.alto

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import it.syreren.android.smychat.AltoApplication
import it.syreren.android.smychat.AppDelegate
import it.syreren.android.smychat.LoginActivity
import it.syreren.android.smychat.R

/*
    Classe base per ogni activity della mobile application
*/

open class AltoAppCompactActivity : AppCompatActivity() {

    /**
     * When true, back on a root fragment finishes at once instead of asking for a second press.
     */
    var backWithoutAsk = false
    /**
     * Set for one second after each pushFragment, so a second push in that window is dropped, for
     * example a double tap opening the same screen twice.
     */
    private var lockTransitions = false
    /**
     * True for backToExitToastTime ms after the first back on a root; a back inside that window
     * goes to the default handling.
     */
    private var nextBackShouldExit = false

    /**
     * Milliseconds.
     */
    private val backToExitToastTime = 2000L

    private val enterAnimation = R.anim.enter_from_right
    private val exitAnimation = R.anim.exit_to_left
    private val popEnterAnimation = R.anim.enter_from_left
    private val popExitAnimation = R.anim.exit_to_right

    /**
     * onDestroy dismisses any of these that are still showing.
     */
    private val dialogs = arrayListOf<AlertDialog>()

    /**
     * The block at index i answers request code 100 + i.
     */
    private val permissionRequests = arrayListOf<(Boolean) -> Unit>()

    class PermissionRequest (val requestCode: Int, val completionBlock: (Boolean) -> Unit)

    /**
     * Tags in the order they were shown, with the topmost last; removeFragmentTag reads it to find
     * the fragment that becomes visible.
     */
    private var fragmentsTagsStack: ArrayList<String> = arrayListOf()

    /*
        LIFECYCLE
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Showing dialogs are dismissed so none stays tied to the window of a destroyed activity.
        dialogs.forEach { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Forwarded on every resume, paired with the onPause call below.
        AltoApplication.onResume()
    }

    override fun onPause() {
        super.onPause()
        AltoApplication.onPause()
    }

    /*
        UTILS
     */

    fun gotoFragment(fragment: Fragment, fragmentTag: String, animated: Boolean) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        if (animated) {
            fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation)
        }

        // Replace removes every fragment in the container, and with no addToBackStack this one
        // becomes the new root, so the tag list is reset to hold only this tag.
        fragmentTransaction.replace(R.id.mainFragmentContainer, fragment, fragmentTag)

        // commitAllowingStateLoss also works after onSaveInstanceState, but the change can be lost
        // if the activity is later restored from saved state.
        fragmentTransaction.commitAllowingStateLoss()

        addFragmentTag(fragmentTag, true)

    }

    fun pushFragment(fragment: Fragment, fragmentTag: String, animated: Boolean) {

        if (lockTransitions) return
        lockTransitions = true
        AltoUtil.delayRunnable({
            lockTransitions = false
        }, 1000)

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        if (animated) {
            fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation)
        }

        // Add, unlike replace, keeps the fragment underneath alive, and the back-stack entry lets
        // the default back handling pop this one.
        fragmentTransaction.add(R.id.mainFragmentContainer, fragment, fragmentTag)

        fragmentTransaction.addToBackStack(fragmentTag)

        // A plain commit throws IllegalStateException if the state has already been saved.
        fragmentTransaction.commit()

        addFragmentTag(fragmentTag, false)
    }

    fun popFragment(fragmentTag : String?) {

        // With a tag, the fragment is removed by a direct transaction; with null, the default back
        // handling runs, skipping the root and double-press checks in onBackPressed.
        if (fragmentTag != null) {

            val fragmentManager = supportFragmentManager
            val fragment = fragmentManager.findFragmentByTag(fragmentTag)
            // This runs even if no fragment has the tag, so the onAppear of the fragment now on
            // top still fires.
            removeFragmentTag(fragmentTag)

            if (fragment != null) {
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.remove(fragment).commit()
            }
        } else {
            super.onBackPressed()
        }

    }

    fun popToRoot(){
        val fragmentManager = supportFragmentManager
        // Pops every back-stack entry and leaves the last gotoFragment root; fragmentsTagsStack is
        // not changed here.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun addFragmentTag(fragmentTag: String, clear: Boolean) {
        if (clear) {
            // clear is true only from gotoFragment.
            fragmentsTagsStack = arrayListOf()
        }
        fragmentsTagsStack.add(fragmentTag)
    }

    private fun removeFragmentTag(fragmentTag : String?) {

        // Removes one entry equal to the tag; a null tag matches nothing, so only the onAppear
        // step below runs.
        fragmentsTagsStack.lastOrNull { it == fragmentTag }?.let { item ->
            fragmentsTagsStack.remove(item)
        }

        // Example: with [home, list, detail], removing detail leaves list on top, so list's
        // onAppear is called if it is an AltoFragment.
        fragmentsTagsStack.lastOrNull()?.let { previousFragmentTag ->
            val previousFragment = supportFragmentManager.findFragmentByTag(previousFragmentTag)
            (previousFragment as? AltoFragment)?.onAppear()
        }
    }

    /*
        ON BACK
     */

    override fun onBackPressed() {

        // This is the fragment most recently added to the container, the top one that pushFragment
        // placed.
        val fragment = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)

        /*
            Se il fragment non e' root faccio back del fragment
         */

        if (fragment != null && fragment is AltoFragment) {
            // A fragment that isn't root may refuse with shouldBack(); the method returns either
            // way, so the exit logic below is only for root fragments or plain fragments.
            if (!fragment.isRootFragment) {
                if (fragment.shouldBack()) {
                    removeFragmentTag(fragment.tag)
                    super.onBackPressed()
                }
                return
            }
        }

        if (nextBackShouldExit || backWithoutAsk) {
            super.onBackPressed()
            return
        }

        /*
            Altrimenti ogni back consecutivo (intervallati di < di 2 secondi)
            fa uscire dall'app
         */

        AltoUtil.showToast(this, getString(R.string.back_again_to_exit))
        // Example: back at 0 s shows the toast, back at 1.5 s exits, but back at 2.5 s shows the
        // toast again.
        nextBackShouldExit = true
        AltoUtil.delayRunnable({
            nextBackShouldExit = false
        }, backToExitToastTime)

    }

    /*
        PERMISSION
     */

    fun hasPermission(permissionId: String) : Boolean {
        return ContextCompat.checkSelfPermission(this, permissionId) == PackageManager.PERMISSION_GRANTED
    }

    fun checkAndAskPermission(permissionId: String, completionBlock: (Boolean) -> Unit) {
        //already granted
        if (ContextCompat.checkSelfPermission(this, permissionId) == PackageManager.PERMISSION_GRANTED) {
            completionBlock(true)
            return
        }

        //add in array
        val count = permissionRequests.size
        // The code is 100 plus the list index this block will take: the first request gets 100,
        // the second 101.
        val requestCode = 100 + count
        permissionRequests.add(completionBlock)

        //ask for
        ActivityCompat.requestPermissions(this, arrayOf(permissionId), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // This maps the request code back to its block. A code that is not one of these requests
        // (below 100, such as another library's, or past the end of the list) is ignored.
        val index = requestCode - 100
        if (index >= 0 && permissionRequests.size > index) {
            val completionBlock = permissionRequests[index]

            // Each request asks for one permission, so only the first result is read; empty
            // results, as when the request is interrupted, count as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                completionBlock(true)
            } else {
                completionBlock(false)
            }
        }

    }

    /*
        CHECK IF ANDROID KILLED MY APP
     */

    fun checkIfAndroidKilledMyApp() : Boolean {
        //check if android killed my app
        if (!AppDelegate.getInstance().isInitialized) {
            // Starts the login screen in a new task that clears every existing activity, and
            // returns true so the caller knows this happened.
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            return true
        }

        return false
    }

}
