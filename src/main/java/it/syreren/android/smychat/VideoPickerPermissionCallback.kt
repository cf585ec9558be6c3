/*
 * Opens the fragment's camera video picker when the permission is granted; a denial is ignored.
 */
package it.syreren.android.smychat

class VideoPickerPermissionCallback(private val fragment: ChatFragment) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            fragment.openCameraVideoPicker()
        }
    }
}
