/*
 * Last step of the permission chain: a granted result opens the fragment's video call, and a
 * denial does nothing.
 */
package it.syreren.android.smychat

class RecordAudioResultCallback(private val fragment: ChatFragment) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            fragment.gotoVideoCall()
        }
    }
}
