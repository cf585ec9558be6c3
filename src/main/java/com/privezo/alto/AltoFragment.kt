/*
 * Base fragment that runs setup once per instance, turns a start that follows a stop into an
 * onRestart call, and passes navigation calls on to the host AltoAppCompactActivity, doing nothing
 * under any other host. Dialogs it shows are held weakly and dismissed on destroy. The host calls
 * onAppear and shouldBack during back navigation.
 */
package com.privezo.alto

import android.content.Context
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/*
    Fragment base dell'app, tutti i fragment devono estendere questo
 */
open class AltoFragment : Fragment() {

    /**
     * Stays true when the view is rebuilt on the same instance, so setupFragment runs once per
     * instance and not once per view.
     */
    private var setupDone = false
    private var hasBeenStopped = false
    var isRootFragment = false

    /**
     * Weak references, so this list keeps no closed dialog in memory.
     */
    private val dialogs : ArrayList<WeakReference<AlertDialog>> = arrayListOf()


    /*
        LIFE CYCLE
     */

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A non-null state means the fragment was recreated, so the first onStart calls onRestart,
        // as it does after a stop when the view is recreated from the back stack.
        hasBeenStopped = hasBeenStopped || savedInstanceState != null

        /*
            Chiamiamo una funzione apposta per il setup della view
         */

        if (!setupDone) {
            setupFragment(savedInstanceState)
        }
        setupDone = true

    }

    override fun onDestroy() {
        super.onDestroy()
        dialogs.forEach {
            val dialog = it.get()
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /*
        UTILS
     */

    fun gotoFragment(fragment: AltoFragment, fragmentTag: String, animated: Boolean) {
        (activity as? AltoAppCompactActivity)?.let { altoActivity ->
            altoActivity.gotoFragment(fragment, fragmentTag, animated)
        }
    }
    /**
     * Does nothing if the host isn't an AltoAppCompactActivity, and so do the goto and pop calls.
     */
    fun pushFragment(fragment: AltoFragment, fragmentTag: String, animated: Boolean) {
        (activity as? AltoAppCompactActivity)?.let { altoActivity ->
            altoActivity.pushFragment(fragment, fragmentTag, animated)
        }
    }
    fun popFragment(fragmentTag: String?) {
        (activity as? AltoAppCompactActivity)?.let { altoActivity ->
            altoActivity.popFragment(fragmentTag)
        }
    }

    fun showDialog(dialog: AlertDialog) {
        addDialog(dialog)
        dialog.show()
    }

    fun addDialog(dialog: AlertDialog) {
        dialogs.add(WeakReference(dialog))
    }

    fun getApplicationContext(): Context? {
        return activity?.applicationContext
    }
    /**
     * The JVM name keeps this getter from clashing with the getApplicationContext() function,
     * which would otherwise have the same signature.
     */
    @get:JvmName("applicationContext") val applicationContext: Context? get() = getApplicationContext()

    /**
     * Null values clear the title or subtitle; nothing happens without an action bar.
     */
    fun setTitle(title: String?, subtitle: String?) {
        val altoActivity = (activity as? AltoAppCompactActivity)

        altoActivity?.supportActionBar?.title = title
        altoActivity?.supportActionBar?.subtitle = subtitle
    }

    /*
        Override functions
     */

    @CallSuper
    open fun setupFragment(savedInstanceState: Bundle?) {}

    @CallSuper
    open fun onRestart() {}

    /**
     * Called by the host when this fragment is back on top after the one above it is removed.
     */
    @CallSuper
    open fun onAppear() {}

    /**
     * Returning false keeps this fragment on back, and the host then does nothing more.
     */
    @CallSuper
    open fun shouldBack() : Boolean{
        return true
    }

    /*
        Wrapper of onStart and onStop
     */

    override fun onStart() {
        super.onStart()

        // The first start skips this; after a screen-off stop, the next onStart calls onRestart
        // once.
        if (hasBeenStopped) {
            hasBeenStopped = false
            onRestart()
        }
    }

    override fun onStop() {
        super.onStop()

        hasBeenStopped = true
    }

}
