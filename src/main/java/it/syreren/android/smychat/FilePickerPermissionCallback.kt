/*
 * Shows the chat fragment's file picker only when the permission result is true; a denial is
 * ignored.
 */
package it.syreren.android.smychat

class FilePickerPermissionCallback(private val fragment: ChatFragment) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            fragment.showFilePicker()
        }
    }
}
