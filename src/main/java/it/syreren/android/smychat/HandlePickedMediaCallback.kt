/*
 * Handles the outcome of a media pick. It always dismisses the given dialog first, then passes the
 * media to the message composer or, when none came back, shows an error toast.
 */
package it.syreren.android.smychat

import androidx.appcompat.app.AlertDialog
import com.privezo.alto.AltoUtil
import it.syreren.android.smychat.media.PickedMedia

class HandlePickedMediaCallback(private val alertDialog: AlertDialog,
                                private val fragment: ChatFragment) : Function1<PickedMedia?, Unit> {
    override fun invoke(pickedMedia: PickedMedia?) {
        alertDialog.dismiss()
        if (pickedMedia != null) {
            fragment.gotoMessageComposer(pickedMedia)
        } else {
            AltoUtil.showToast(fragment.applicationContext!!, fragment.getString(R.string.error_retrieving_data))
        }
    }
}
