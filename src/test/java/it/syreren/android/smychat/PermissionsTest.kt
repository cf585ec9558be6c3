/*
 * Launches without the notification permission and follows the login warning to
 * PermissionsActivity. It then plays the system's answers to the screen's requests: refusals keep
 * the cross icon, a grant turns it into a tick. The restart button starts MainActivity in a fresh
 * task, which goes on to login. answer() returns results the way the framework's permission dialog
 * does, through the activity-result path, so the activity's own permission callback runs.
 */
package it.syreren.android.smychat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The permissions screen, reached from the warning on the login screen. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    /** The system's answer to the screen's last permission request, as the permission dialog gives it. */
    private fun answer(screen: Activity, result: Int) {
        // The shadow's last recorded request supplies the permission names and request code to
        // echo back.
        val request = shadowOf(screen).lastRequestedPermission
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        // Permission results arrive as an activity result under the who-key
        // "@android:requestPermissions:"; RESULT_OK with the names and results extras is what gets
        // them dispatched to the permission callback.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun notificationsAskedUntilGrantedThenRestart() {
        AppHost().use { host ->
            host.launch()
            host.waitUntil("the permissions warning") { host.top is LoginActivity && host.dialog != null }
            host.dialog!!.dismiss()
            host.waitUntil("the permissions screen") { host.top is PermissionsActivity }
            val screen = host.top as PermissionsActivity
            // createdFromResId names the drawable resource behind an icon, so it can be compared
            // with R.drawable ids.
            fun icon(id: Int) = shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId
            // External storage already shows a tick, while notifications start with the cross.
            assertEquals(R.drawable.ic_tick_white_24dp, icon(R.id.imgExternalStorage))
            assertEquals(R.drawable.ic_textfield_nok_24dp, icon(R.id.imgPushNotifications))

            // Refused: still a cross, and Pushy asks once more (refused too).
            screen.findViewById<View>(R.id.btnPushNotifications).performClick()
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
            answer(screen, PackageManager.PERMISSION_DENIED)
            // After the first refusal a further request, with request code 0, has been made; it is
            // refused as well.
            assertEquals(0, shadowOf(screen).lastRequestedPermission.requestCode)
            answer(screen, PackageManager.PERMISSION_DENIED)
            assertEquals(R.drawable.ic_textfield_nok_24dp, icon(R.id.imgPushNotifications))

            // Allowed: the cross turns into a tick.
            screen.findViewById<View>(R.id.btnPushNotifications).performClick()
            // The application is granted the permission as well, so permission checks agree with
            // the granted result delivered next.
            shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            answer(screen, PackageManager.PERMISSION_GRANTED)
            assertEquals(R.drawable.ic_tick_white_24dp, icon(R.id.imgPushNotifications))

            screen.findViewById<View>(R.id.btnRestart).performClick()
            val restart = shadowOf(host.app).peekNextStartedActivity()
            assertEquals(MainActivity::class.java.name, restart.component!!.className)
            // The new task flags clear the old task, so the restart begins from MainActivity.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
            host.pump()
            // No user is signed in, so the new start goes on to login.
            assertTrue(host.top is LoginActivity)
        }
    }
}
