/*
 * Permission-result callback: a true result opens the shared camera image picker for the chat
 * fragment, and a denial does nothing.
 */
package it.syreren.android.smychat

import it.syreren.android.smychat.media.CameraManager

class CameraPermissionCallback(private val fragment: ChatFragment) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            CameraManager.sharedInstance.openCameraImagePicker(fragment)
        }
    }
}
