/*
 * On a granted permission it toggles audio recording: the shared recorder's current state decides
 * whether the fragment stops or starts recording.
 */
package it.syreren.android.smychat

import it.syreren.android.smychat.soundManager.AudioRecorder

class RecordToggleCallback(private val fragment: ChatFragment) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            if (AudioRecorder.sharedInstance.isRecording()) {
                fragment.stopRecording()
            } else {
                fragment.record()
            }
        }
    }
}
