/*
 * Starts the system image-capture screen from a fragment and has the camera app write the photo to
 * one fixed file, tmpCameraImage, in the app's files directory. openCameraImagePicker first checks
 * for a camera. It then builds a FileProvider content URI for that file and keeps it in
 * tmpMediaUri. Next it grants read and write access on it to every package that can handle the
 * intent, and starts the intent for a result tagged with CAMERA_IMAGE_INTENT_CODE.
 */
package it.syreren.android.smychat.media

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import it.syreren.android.smychat.R

import java.io.File

class CameraManager {
    companion object {
        val sharedInstance: CameraManager = 
            CameraManager()
        /**
         * Renamed because this function's JVM name would otherwise clash with the getter generated
         * for the sharedInstance property.
         */
        @JvmName("sharedInstance") fun getSharedInstance() = sharedInstance

        /**
         * Request code for startActivityForResult; the fragment's result callback has to compare
         * against this value.
         */
        val CAMERA_IMAGE_INTENT_CODE = 101
    }
    
    /**
     * Null until the first launch and replaced on every launch; every launch targets the same
     * file, so each capture overwrites the previous one.
     */
    var tmpMediaUri: Uri? = null
    
    fun openCameraImagePicker(fragment: Fragment) {
        // The !! throws if the fragment is not attached; without a camera the method silently does
        // nothing.
        fragment.context!!.let { context ->
            if (isDeviceSupportCamera(context)) {
                
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { pickerIntent ->
                    
                    val authority =
                        fragment.context!!.getString(R.string.file_provider_auth)
                    
                    // getUriForFile throws IllegalArgumentException unless the authority names a
                    // declared provider whose paths cover the files directory.
                    tmpMediaUri = FileProvider.getUriForFile(
                        fragment.context!!.applicationContext,
                        authority,
                        File("${fragment.context!!.filesDir.path}${File.separator}tmpCameraImage")
                    )

                    val activities =
                        fragment.context!!.packageManager.queryIntentActivities(
                            pickerIntent,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )

                    // Every camera app that can handle the intent needs access to the output file
                    for (activity in activities) {
                        fragment.context!!.grantUriPermission(
                            activity.activityInfo.packageName,
                            tmpMediaUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }

                    // With EXTRA_OUTPUT the camera writes the full image to the URI rather than
                    // returning only a small bitmap in the result.
                    pickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpMediaUri)
                    
                    fragment.startActivityForResult(
                        pickerIntent,
                        CAMERA_IMAGE_INTENT_CODE
                    )
                }
            }
        }
    }

    fun isDeviceSupportCamera(context: Context): Boolean {
        // FEATURE_CAMERA reports the rear-facing camera, so a device with only a front camera
        // returns false.
        return context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_CAMERA
        )
    }
}
