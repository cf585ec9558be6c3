/*
 * Chains two permission checks: once the first is granted, it asks for RECORD_AUDIO through the
 * activity, and RecordAudioResultCallback starts the video call only if that is also granted.
 */
package it.syreren.android.smychat

import android.Manifest
import com.privezo.alto.AltoAppCompactActivity

class RecordAudioRequestCallback(private val activity: AltoAppCompactActivity,
                                 private val fragment: ChatFragment) : Function1<Boolean, Unit> {

    override fun invoke(granted: Boolean) {
        if (granted) {
            activity.checkAndAskPermission(Manifest.permission.RECORD_AUDIO, RecordAudioResultCallback(fragment))
        }
    }
}
