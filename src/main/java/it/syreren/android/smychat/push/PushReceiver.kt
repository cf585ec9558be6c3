/*
 * Handles an incoming push broadcast by reading its message, group id and two boolean flags from
 * the intent extras. When the app is initialized and in the foreground it posts them as a
 * PushNotificationEvent; every other case goes to PushNotificationManager.generateNotification.
 */
package it.syreren.android.smychat.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import it.syreren.android.smychat.AltoApplication
import it.syreren.android.smychat.AppDelegate

import org.greenrobot.eventbus.EventBus

// Forwards an incoming push to the running app when it is in the foreground,
// otherwise shows it as a system notification
class PushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null)
        {
            // Without a context no notification can be built, so the push is dropped.
            return
        }

        val appDelegate = AppDelegate.getInstance()

        // A null intent yields a null message and group and false flags, and still produces a
        // notification.
        val message = intent?.getStringExtra("message")
        val groupId = intent?.getStringExtra("groupId")
        val isDirect = intent?.getBooleanExtra("isDirect", false) ?: false
        val isVideoCall = intent?.getBooleanExtra("isVideoCall", false) ?: false

        if (AppDelegate.getInstance().isInitialized) {
            if (AltoApplication.isForeground()) {
                EventBus.getDefault().post(
                    PushNotificationManager.PushNotificationEvent(
                    message,
                    groupId,
                    isDirect,
                    isVideoCall)
                )
            } else {
                PushNotificationManager.generateNotification(context, message, groupId, isDirect, isVideoCall)
            }
        } else {
            PushNotificationManager.generateNotification(context, message, groupId, isDirect, isVideoCall)
        }
    }
}
