/*
 * Drives the push path end to end under Robolectric. Each test signs a user in through AppHost,
 * delivers a push as a broadcast scoped to the app's package, then checks which system
 * notifications the app posted and which screen a tap on one opens. The helpers only read state:
 * notifications lists what the shadow NotificationManager recorded. openChatTitle yields a title
 * only while the fragment tagged chatFragment is resumed in a MainActivity on top, so waiting for
 * it to be non-null means a chat is really open. Tests that expect a notification first send the
 * app home; the foreground test expects none.
 */
package it.syreren.android.smychat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import it.syreren.android.smychat.push.PushNotificationManager
import it.syreren.android.smychat.realtime.RealtimeMessage.MessageType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /** A push as the push service hands it to the device: the broadcast the manifest routes to PushReceiver. */
    private fun push(host: AppHost, message: String, groupId: String, isDirect: Boolean, isVideoCall: Boolean = false) {
        // setPackage confines the broadcast to the app's own receivers; the four extras are the
        // fields a push carries, with isVideoCall false unless a call is pushed.
        host.app.sendBroadcast(Intent("pushy.me").setPackage(host.app.packageName).putExtra("message", message)
            .putExtra("groupId", groupId).putExtra("isDirect", isDirect).putExtra("isVideoCall", isVideoCall))
        host.pump()
    }

    private fun notifications(host: AppHost) = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun openChatTitle(host: AppHost): CharSequence? {
        val main = host.top as? MainActivity ?: return null
        // A chat fragment that is absent or not resumed gives null even if the bar still shows a
        // name, so callers can wait for non-null.
        return if (main.supportFragmentManager.findFragmentByTag("chatFragment")?.isResumed == true) main.supportActionBar?.title else null
    }

    @Test
    fun backgroundPushNotifiesAndItsTapOpensTheChat() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            // The token registration finishes after sign-in, so the test waits for it before
            // comparing it with the manager's token.
            host.waitUntil("the device token on the server") { host.server.getDeviceTokens("u1").isNotEmpty() }
            host.waitUntil("the groups loaded") { main.page<GroupsFragment>().list.indexOf("Produzione") >= 0 }
            // The set must hold exactly the token the push manager holds now; any extra
            // registration for u1 makes the sets differ.
            assertEquals(setOf(PushNotificationManager.sharedInstance.currentDeviceToken), host.server.getDeviceTokens("u1"))
            // Leaving the app makes the push arrive in the background, where it must become a
            // notification.
            host.home()
            push(host, "Laura Bianchi: Turno di domenica", "g2", false)
            // single() fails if the push produced no notification or more than one.
            val notification = notifications(host).single()
            assertEquals("Laura Bianchi: Turno di domenica", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // Sending the content intent acts as the user's tap; groupId g2 must lead to the chat
            // titled Produzione.
            notification.contentIntent.send()
            host.waitUntil("the chat of the push") { openChatTitle(host) != null }
            assertEquals("Produzione", openChatTitle(host))
        }
    }

    @Test
    fun backgroundPushOfADirectOpensTheDirect() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            // The user leaves once the directs show, so no load of this screen is still on its way.
            host.waitUntil("the directs loaded") { main.page<DirectsFragment>().list.indexOf("Laura Bianchi") >= 0 }
            host.home()
            push(host, "Laura Bianchi: Ciao", "d1", true)
            // With isDirect true and id d1, the tap must open the direct with the sender, titled
            // Laura Bianchi.
            notifications(host).single().contentIntent.send()
            host.waitUntil("the chat of the push") { openChatTitle(host) != null }
            assertEquals("Laura Bianchi", openChatTitle(host))
        }
    }

    @Test
    fun foregroundPushReachesTheRunningApp() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            Peer(host, "LBIANCHI", "LAURA1").use { laura ->
                // The call offer's realtime message is lost; the push of the call tells the app
                host.server.loseNextRealtimeMessage("u1")
                laura.send(MessageType.NewVideoCall.value, JSONObject().put("targetUserId", "u1"))
                laura.await(MessageType.NewVideoCall.value)
                host.advance(500)
                // No permission asked yet shows that the lost offer did not reach the app another
                // way.
                assertNull(shadowOf(main).lastRequestedPermission)
                push(host, "Laura Bianchi", "d1", true, true)
                // Asking for the camera is how the app starts to answer the video call; up to 8 s
                // are allowed.
                host.waitUntil("the camera asked for, to answer the call", 8_000) {
                    shadowOf(main).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CAMERA) == true
                }
                // In the foreground the push is handled inside the app and posts no notification.
                assertTrue(notifications(host).isEmpty())
            }
        }
    }
}
