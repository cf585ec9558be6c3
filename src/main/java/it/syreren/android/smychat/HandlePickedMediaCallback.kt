package it.syreren.android.smychat

import androidx.appcompat.app.AlertDialog
import com.privezo.alto.AltoUtil
import it.syreren.android.smychat.media.PickedMedia
import kotlin.jvm.internal.Ref

/**
 * The dialog sits in a Ref and is read when invoked, so it can be assigned after this callback is
 * built.
 */
class HandlePickedMediaCallback(private val alertDialog: Ref.ObjectRef<AlertDialog>,
                                private val fragment: ChatFragment) : Function1<PickedMedia?, Unit> {
    override fun invoke(pickedMedia: PickedMedia?) {
        alertDialog.element.dismiss()
        if (pickedMedia != null) {
            fragment.gotoMessageComposer(pickedMedia)
        } else {
            // Null media shows an error toast. This throws if applicationContext is null.
            AltoUtil.showToast(fragment.applicationContext!!, fragment.getString(R.string.error_retrieving_data))
        }
    }
}
