/*
 * Registers the device with Pushy, stores the returned token and builds the system notification
 * shown for a push. getDeviceToken runs the registration in an AltoAction background task, which
 * saves the token to shared preferences and then calls tryRegisterUserDevice; the completion block
 * receives the token in the post-execute task. Device registration with the web service happens
 * only once both a token and a current user exist. The replaceable didAddUserDevice and
 * didFailAddUserDevice handlers are passed to that call. generateNotification is static and builds
 * a notification whose tap reopens MainActivity with the push's group extras.
 */
package it.syreren.android.smychat.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.privezo.alto.AltoAction
import com.privezo.alto.AltoReturnCode

import it.syreren.android.smychat.AppDelegate
import it.syreren.android.smychat.MainActivity
import it.syreren.android.smychat.R
import it.syreren.android.smychat.webServiceManager.WebServiceAction
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import me.pushy.sdk.Pushy

class PushNotificationManager {
    private var ringtoneManager: RingtoneManager? = null
    var currentDeviceToken: String? = null
    var chatGroupIdToOpenOnLaunch: String? = null
    var chatGroupToOpenOnLaunchIsDirect: Boolean = false

    /**
     * Carries a push's fields to foreground listeners; PushReceiver posts it on the default
     * EventBus instead of showing a notification.
     */
    class PushNotificationEvent(
        var message: String?,
        var groupId: String?,
        var isDirect: Boolean,
        var isVideoCall: Boolean)

    /**
     * The completion block gets whatever currentDeviceToken holds after the background task: the
     * new token on success, or the value from an earlier call (null if none) when Pushy.register
     * threw.
     */
    fun getDeviceToken(context: Context, completionBlock: ((token: String?) -> Unit)?)
    {
        val action = AltoAction()
        action.backgroundTask = Runnable {
            try {
                // Assign a unique token to this device
                currentDeviceToken = Pushy.register(context)
                // The token is persisted before the web service call, so a failed device
                // registration still leaves it saved.
                currentDeviceToken?.let { saveDeviceToken(context, it) }
                tryRegisterUserDevice()
            }
            catch (exc: Exception) {
                // A failure is only logged, so nothing is saved or registered and the completion
                // block still runs.
                Log.i("SmyChat", exc.toString())
            }
        }

        action.postExecuteTask = Runnable {
            completionBlock?.invoke(currentDeviceToken)
        }

        action.start()
    }

    /**
     * Does nothing unless both the token and the web service's current user are set, so a later
     * call is needed to register once the missing one appears.
     */
    fun tryRegisterUserDevice() {

        val appDelegate = AppDelegate.getInstance()

        val webServiceManager = WebServiceManager.sharedInstance

        if ((currentDeviceToken != null) && (webServiceManager.currentUser != null))
        {
            // The handler properties are read at call time, so replacing them affects only later
            // registrations.
            webServiceManager.addUserDevice(didAddUserDevice, didFailAddUserDevice)
        }
    }

    // Default handlers do nothing; callers may replace them
    var didAddUserDevice: (webServiceAction: WebServiceAction, result: Any?) -> Unit =
        { webServiceAction: WebServiceAction, result: Any? ->
        }

    /**
     * Receives a nullable action, unlike the success handler.
     */
    var didFailAddUserDevice: (webServiceAction: WebServiceAction?, returnCode: AltoReturnCode) -> Unit =
        { webServiceAction: WebServiceAction?, returnCode: AltoReturnCode ->
        }

    private fun saveDeviceToken(context: Context, deviceToken: String) {
        val sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("deviceToken", deviceToken)
        // apply() commits the write asynchronously and does not report failure.
        editor.apply()
    }

    private fun retrieveDeviceToken(context: Context): String? {
        val sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        // Returns null when no token was ever saved under this key.
        return sharedPreferences.getString("deviceToken", null)
    }

    companion object {
        /**
         * Single shared instance, created when the companion object is first accessed; the JvmName
         * getter exposes it to Java as sharedInstance().
         */
        val sharedInstance = PushNotificationManager()
        @JvmName("sharedInstance") fun getSharedInstance() = sharedInstance
        fun generateNotification(context: Context, message: String?, groupId: String?, isDirect: Boolean, isVideoCall: Boolean) {

            val intent = Intent(context, MainActivity::class.java)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.action = Intent.ACTION_MAIN
            // CLEAR_TASK with NEW_TASK makes a tap replace any existing task with a fresh
            // MainActivity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // These extra keys match the ones PushReceiver reads from the incoming push.
            intent.putExtra("groupId", groupId)
            intent.putExtra("isDirect", isDirect)
            intent.putExtra("isVideoCall", isVideoCall)

            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Both URIs request the default notification tone, so the sound chosen below is the
            // same either way.
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val builder = NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setVibrate(longArrayOf(0, 400, 240, 400))
                .setSound(if (isVideoCall) notificationSound else alarmSound)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

            Pushy.setNotificationChannel(builder, context)

            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // A fixed id of 1 means each new push replaces the previous notification instead of
            // stacking.
            manager.notify(1, builder.build())
        }
    }
}
