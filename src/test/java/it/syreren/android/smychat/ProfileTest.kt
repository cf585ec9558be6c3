/*
 * Signs in, opens the profile tab and changes the avatar through the avatar dialog. A gallery pick
 * is answered with a generated PNG, a camera capture with a JPEG written to the URI the app asked
 * for. Success is checked three ways: the drawable class on screen, the current user, and what
 * another user reads from the server. Removal clears all three. With web calls failing, the upload
 * shows an error and changes nothing. A recreate during a failing upload still leaves MainActivity
 * on top.
 */
package it.syreren.android.smychat

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import it.syreren.android.smychat.webServiceManager.WebServiceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The profile tab: the user's details and the avatar picked, cropped and uploaded, or removed. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /** Signs in as Mario and opens the profile tab. */
    private fun AppHost.openProfile(): View {
        val main = signIn("MROSSI", "MARIO1")
        // Tab index 2 is the profile tab.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        pump()
        // The profile page is searched among mainTabFragment's child fragments; first throws if
        // none is a ProfileFragment.
        return main.supportFragmentManager.findFragmentByTag("mainTabFragment")!!.childFragmentManager.fragments.first { it is ProfileFragment }.requireView()
    }

    /** Taps the avatar, then [button] in the avatar dialog. */
    private fun AppHost.avatarAction(profile: View, button: Int) {
        profile.findViewById<View>(R.id.imgAvatar).performClick()
        pump()
        // dialog is forced non-null, so the avatar tap must have opened the dialog.
        dialog!!.findViewById<View>(button).performClick()
        pump()
    }

    /** The gallery hands back a picture of the device. */
    private fun AppHost.pickFromGallery(profile: View) {
        avatarAction(profile, R.id.btnLoadImage)
        // A blank 800x600 PNG is written to the cache directory. Its file Uri is delivered as the
        // OK result of the last outside intent.
        val picture = File(app.cacheDir, "picture.png").also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(top).receiveResult(outsideIntents.last(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    }

    /** Mario's avatar as the server has it (asked by another user). */
    private fun AppHost.serverAvatar() = Peer(this, "LBIANCHI", "LAURA1").use {
        // Asks /getUser for u1 as another user; a JSON null avatarUrl becomes Kotlin null, so a
        // removed avatar can be checked with assertNull.
        it.call("/getUser", JSONObject().put("userId", "u1")).getJSONObject("auxObject").opt("avatarUrl").takeIf { url -> url != JSONObject.NULL }
    }

    /**
     * A loaded image leaves a drawable whose class is named PicassoDrawable, while the placeholder
     * does not.
     */
    private fun View.showsLoadedAvatar() = findViewById<ImageView>(R.id.imgAvatar).drawable?.javaClass?.simpleName == "PicassoDrawable"

    @Test
    fun galleryPictureBecomesTheAvatarAndRemoveClearsIt() {
        AppHost().use { host ->
            val profile = host.openProfile()
            assertEquals("Mario Rossi", profile.findViewById<TextView>(R.id.lblFullName).text.toString())
            assertEquals("mario.rossi@example.com", profile.findViewById<TextView>(R.id.lblEmail).text.toString())
            host.pickFromGallery(profile)
            host.waitUntil("the new avatar on screen") { profile.showsLoadedAvatar() }
            val avatarUrl = WebServiceManager.sharedInstance.currentUser!!.avatarUrl
            // After this first upload the URL ends in v=1 and matches what the server gives
            // another user.
            assertEquals(host.server.httpUrl + "/avatars/u1?v=1", avatarUrl)
            assertEquals(avatarUrl, host.serverAvatar())

            host.avatarAction(profile, R.id.btnRemove)
            host.waitUntil("the avatar removed") { WebServiceManager.sharedInstance.currentUser!!.avatarUrl == null }
            assertNull(host.serverAvatar())
            host.waitUntil("the placeholder") { !profile.showsLoadedAvatar() }
        }
    }

    @Test
    fun cameraPictureBecomesTheAvatar() {
        AppHost().use { host ->
            shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
            val profile = host.openProfile()
            host.avatarAction(profile, R.id.btnCameraImage)
            val capture = host.outsideIntents.last()
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
            // The camera app writes its picture where the app asked it to.
            host.app.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
                .use { ImageIO.write(BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            // The result data is null: the capture hands back its picture only through
            // EXTRA_OUTPUT.
            shadowOf(host.top).receiveResult(capture, Activity.RESULT_OK, null)
            host.waitUntil("the new avatar on screen") { profile.showsLoadedAvatar() }
            assertEquals(host.server.httpUrl + "/avatars/u1?v=1", host.serverAvatar())
        }
    }

    @Test
    fun failedUploadShowsTheErrorAndKeepsTheAvatar() {
        AppHost().use { host ->
            val profile = host.openProfile()
            host.webServiceFailing {
                host.pickFromGallery(profile)
                host.waitUntil("the error") { host.dialogMessage == host.app.getString(R.string.error_saving_data) }
            }
            // Neither the current user nor the server gained an avatar from the failed upload.
            assertNull(WebServiceManager.sharedInstance.currentUser!!.avatarUrl)
            assertNull(host.serverAvatar())

            // The screen is recreated (rotation) before a failed upload's answer comes
            host.dialog!!.dismiss()
            host.webServiceFailing(500) {
                host.pickFromGallery(profile)
                // The visible indicator shows the upload is in flight when the activity is
                // recreated.
                host.waitUntil("the upload") { profile.findViewById<View>(R.id.activityIndicator).visibility == View.VISIBLE }
                host.top!!.recreate()
                host.advance(1000)
            }
            // After the failing upload's late answer, MainActivity is still on top.
            assertTrue(host.top is MainActivity)
        }
    }
}
