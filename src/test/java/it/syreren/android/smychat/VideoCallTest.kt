/*
 * Tests video calls between the signed-in app user and a peer that sends and awaits raw realtime
 * frames. Helpers build the frames the peer sends, which are call status updates and signaling
 * messages with SDP or ICE data. Other helpers read the status, signaling type and SDP type from
 * the frames the peer receives. Views are read from the call fragment found by its tag, and its
 * label and button icons are checked as a call goes from calling to connected to dropped. Timing
 * uses the main Looper's clock. Pauses of more than a second let the next screen open, and a
 * helper briefly shortens the server's call timeout to show that heartbeats keep a running call
 * alive, including after a recreation and after leaving the app and coming back.
 */
package it.syreren.android.smychat

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import it.syreren.android.smychat.realtime.RealtimeMessage.MessageType
import it.syreren.android.smychat.rtcManager.RtcManager
import it.syreren.android.smychat.stubs.server.ChatServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack
import java.time.Duration

/** Video call: the app's user calls, or is called by, another user's device (a Peer). */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    /**
     * This is a depth-first search that returns the first match in child order. isShown is false
     * under any hidden ancestor, so views inside a hidden branch never match even though they are
     * visited.
     */
    private fun find(root: View, match: (View) -> Boolean): View? {
        if (root.isShown && match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The user waits [ms] on the app's clock (it opens no new screen within a second of the last). */
    private fun pause(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Opens the direct chat with [name] from the main tabs, as a user does. */
    private fun openDirect(host: AppHost, main: MainActivity, name: String) {
        // Index 1 selects the second tab, which lists the direct chats; the wait runs until a
        // shown label with the name exists.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        host.waitUntil("the direct with $name") { find(main.window.decorView) { (it as? TextView)?.text == name } != null }
        var row = find(main.window.decorView) { (it as? TextView)?.text == name }!!
        // The loop climbs from the matching label to the view whose parent is the ListView, which
        // is the row itself; it expects such a ListView ancestor.
        while (row.parent !is ListView) row = row.parent as View
        val list = row.parent as ListView
        // indexOfChild counts only laid-out rows, so the first visible position is added to turn
        // it into an adapter position; for example, child 2 with position 5 first gives 7.
        list.performItemClick(row, list.firstVisiblePosition + list.indexOfChild(row), 0)
        host.waitUntil("the chat") { main.supportFragmentManager.findFragmentByTag("chatFragment")?.isResumed == true }
        // Waiting 1100 ms, just over a second, lets the next tap open the call screen.
        pause(1_100)
    }

    /**
     * The result is null while no call fragment is attached, which lets callers test for the call
     * screen with ?.
     */
    private fun call(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("videoCallFragment") as VideoCallFragment?
    /** A view of the call screen (the chat beneath it has views of the same ids). */
    private fun <T : View> view(main: MainActivity, id: Int) = call(main)!!.requireView().findViewById<T>(id)
    private fun label(main: MainActivity) = view<TextView>(main, R.id.lblMessage).text.toString()
    private fun icon(main: MainActivity, id: Int) = shadowOf(view<ImageButton>(main, id).drawable).createdFromResId
    /**
     * The call action sits on the activity, not in the call fragment, so only that id is looked up
     * from the activity.
     */
    private fun tap(main: MainActivity, id: Int) = (if (id == R.id.action_video_call) main.findViewById<View>(id) else view<View>(main, id)).performClick()

    /**
     * The test signaling types are 0 for an SDP offer, 1 for an SDP answer, 3 for an ICE candidate
     * and 4 for a bye that carries no data.
     */
    private fun rtc(callId: String, type: Int, data: JSONObject) =
        JSONObject().put("messageType", type).put("callId", callId).put("rtcDataDictionary", data)
    /**
     * The SDP object travels as a JSON string inside the dictionary, so sdpType parses that string
     * again to read its type.
     */
    private fun sdp(type: String) = JSONObject().put("sdp", JSONObject().put("type", type).put("sdp", "v=0\r\no=- 9 2 IN IP4 127.0.0.1\r\n").toString())
    /**
     * The statuses used here are 1 when the callee answers, 2 once the call runs and 3 when it
     * ends.
     */
    private fun update(callId: String, status: Int) = JSONObject().put("callId", callId).put("status", status)
    private fun status(frame: JSONObject) = frame.getJSONObject("AuxData").getInt("status")
    private fun signaling(frame: JSONObject) = frame.getJSONObject("AuxData").getInt("messageType")
    private fun sdpType(frame: JSONObject) = JSONObject(frame.getJSONObject("AuxData").getJSONObject("rtcDataDictionary").getString("sdp")).getString("type")

    /** Mario signs in, lets the app use camera and microphone, and opens his direct with Laura. */
    private fun openDirectWithLaura(host: AppHost): MainActivity {
        val main = host.signIn("MROSSI", "MARIO1")
        // Both permissions are granted before the call, so starting it requests none.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        openDirect(host, main, "Laura Bianchi")
        return main
    }

    /** Time passes for a heartbeat, then the server's timeout is briefly shorter than the time since the one before: only a call whose heartbeat went out stays. */
    private fun outlastShortTimeout(host: AppHost) {
        // The heartbeat interval passes first: 3000 ms on the host clock, then 10000 ms on the
        // Looper. After 300 ms more the timeout is cut to 2500 ms for 1500 ms, which is far less
        // than the 13300 ms already passed, and then it goes back to 30000 ms.
        host.advance(3_000)
        pause(10_000)
        host.advance(300)
        host.server.videoCallTimeoutMs = 2_500
        host.advance(1_500)
        host.server.videoCallTimeoutMs = 30_000
    }

    @Test
    fun callAnsweredRunsTogglesAndDropEndsItForBoth() {
        AppHost().use { host ->
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            val main = openDirectWithLaura(host)
            tap(main, R.id.action_video_call)
            // The app's new-call frame names the callee's user id and carries the call id that
            // every later frame repeats.
            val offer = laura.await(MessageType.NewVideoCall.value).getJSONObject("AuxData")
            assertEquals("u2", offer.getString("targetUserId"))
            host.waitUntil("the calling screen") { call(main)?.isResumed == true && label(main) == "Calling Laura Bianchi…" }
            // On the caller's screen the answer button is gone.
            assertEquals(View.GONE, view<View>(main, R.id.btnAnswer).visibility)

            // Laura answers; the app offers, she answers the offer and sends her ICE candidate.
            val callId = offer.getString("callId")
            // The peer's status 1 makes the app send its SDP offer as signaling type 0; the peer
            // replies with an answer of type 1.
            laura.send(MessageType.VideoCallUpdate.value, update(callId, 1))
            assertEquals("offer", sdpType(laura.await(MessageType.VideoCallRtcSignaling.value) { signaling(it) == 0 }))
            laura.send(MessageType.VideoCallRtcSignaling.value, rtc(callId, 1, sdp("answer")))
            // After the peer's candidate, the app must send one of its own (type 3) and report
            // status 2 before its label reads Connected.
            laura.send(MessageType.VideoCallRtcSignaling.value, rtc(callId, 3, JSONObject().put("id", "0").put("label", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 4000 typ host")))
            val ice = laura.await(MessageType.VideoCallRtcSignaling.value) { signaling(it) == 3 }.getJSONObject("AuxData").getJSONObject("rtcDataDictionary")
            assertTrue(ice.getString("candidate").startsWith("candidate:"))
            laura.await(MessageType.VideoCallUpdate.value) { status(it) == 2 }
            host.waitUntil("the running call") { label(main) == "Connected" }
            // A running call puts the system audio in communication mode.
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.app.getSystemService(AudioManager::class.java).mode)

            // Heartbeats keep the call alive on the server past a timeout that its creation alone would not survive.
            outlastShortTimeout(host)
            // If the call screen closed, call(main)?.let yields null, so the assert fails on the
            // value instead of a missing view.
            assertEquals("Connected", call(main)?.let { label(main) })

            val rtcManager = RtcManager.sharedInstance
            // Each toggle is checked on the shared RtcManager track and on the button's drawable.
            // Turning the camera off also hides the local preview, and the headphone button
            // switches from the headphone icon to the loudspeaker icon.
            tap(main, R.id.btnToggleMic)
            assertFalse(rtcManager.localAudioTrack!!.enabled())
            assertEquals(R.drawable.ic_microphone_slash, icon(main, R.id.btnToggleMic))
            tap(main, R.id.btnToggleCamera)
            assertFalse(rtcManager.localVideoTrack!!.enabled())
            assertEquals(R.drawable.ic_pause_circle, icon(main, R.id.btnToggleCamera))
            assertEquals(View.INVISIBLE, view<View>(main, R.id.localVideoView).visibility)
            assertEquals(R.drawable.ic_headphones, icon(main, R.id.btnToggleHeadphone))
            tap(main, R.id.btnToggleHeadphone)
            assertEquals(R.drawable.ic_bullhorn, icon(main, R.id.btnToggleHeadphone))
            // The camera swap is only tapped; none of its state is checked.
            tap(main, R.id.btnSwapCamera)

            // Dropping sends status 3 to the peer, brings the chat back and leaves the peer
            // connection closed.
            tap(main, R.id.btnDrop)
            laura.await(MessageType.VideoCallUpdate.value) { status(it) == 3 }
            host.waitUntil("the chat again") { main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer) is ChatFragment }
            assertEquals(PeerConnection.PeerConnectionState.CLOSED, rtcManager.peerConnection!!.connectionState())
        }
    }

    @Test
    fun incomingCallAnsweredRunsAndCallerDropEndsIt() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            // The peer calls the app user's id, and the new-call frame it then receives carries
            // the call id.
            laura.send(MessageType.NewVideoCall.value, JSONObject().put("targetUserId", "u1"))
            val callId = laura.await(MessageType.NewVideoCall.value).getJSONObject("AuxData").getString("callId")
            host.waitUntil("the incoming call") { call(main)?.isResumed == true && label(main) == "Laura Bianchi is calling you" }

            // Answering sends status 1 with that call id. The peer's offer (type 0) gets an answer
            // of type 1, then an ICE candidate and status 2 follow.
            tap(main, R.id.btnAnswer)
            assertEquals(callId, laura.await(MessageType.VideoCallUpdate.value) { status(it) == 1 }.getJSONObject("AuxData").getString("callId"))
            laura.send(MessageType.VideoCallRtcSignaling.value, rtc(callId, 0, sdp("offer")))
            assertEquals("answer", sdpType(laura.await(MessageType.VideoCallRtcSignaling.value) { signaling(it) == 1 }))
            laura.await(MessageType.VideoCallRtcSignaling.value) { signaling(it) == 3 }
            laura.await(MessageType.VideoCallUpdate.value) { status(it) == 2 }
            host.waitUntil("the running call") { label(main) == "Connected" }
            assertEquals(View.GONE, view<View>(main, R.id.btnAnswer).visibility)

            // A bye carries no rtc data
            laura.send(MessageType.VideoCallRtcSignaling.value, JSONObject().put("messageType", 4).put("callId", callId))
            // A bye followed by status 3 ends the call; the main tabs, under which the call screen
            // was opened, show again.
            laura.send(MessageType.VideoCallUpdate.value, update(callId, 3))
            host.waitUntil("the call's end") { main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer) is MainTabFragment }
            assertEquals(PeerConnection.PeerConnectionState.CLOSED, RtcManager.sharedInstance.peerConnection!!.connectionState())
        }
    }

    @Test
    fun callRefusedWithoutCameraOrToOfflineOrBusyUser() {
        AppHost().use { host ->
            val main = host.signIn("MROSSI", "MARIO1")
            openDirect(host, main, "Laura Bianchi")
            // Without permissions the call action requests only the camera, and denying it shows
            // the camera warning.
            tap(main, R.id.action_video_call)
            host.pump()
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            host.waitUntil("the camera warning") { host.screen().contains("Camera permission is needed") }
            host.dialog!!.dismiss()

            shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            tap(main, R.id.action_video_call)
            // With permissions granted but no peer online, the call is refused and the screen
            // falls back to the chat.
            host.waitUntil("the not-online error") { host.screen().contains("The user is not online") }
            host.waitUntil("the chat again") { main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer) is ChatFragment }
            host.dialog!!.dismiss()

            // Laura is online but already in a call with Giulia.
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            // A third user calls the peer first so that the peer is busy. Waiting for the peer's
            // new-call frame means that call exists before the app calls.
            Peer(host, "GVERDI", "GIULIA1").send(MessageType.NewVideoCall.value, JSONObject().put("targetUserId", "u2"))
            laura.await(MessageType.NewVideoCall.value)
            // The pause lets the call action open a screen again after the last dismissal.
            pause(1_100)
            tap(main, R.id.action_video_call)
            host.waitUntil("the busy error") { host.screen().contains("The user is busy in another call") }
            host.waitUntil("the chat again") { main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer) is ChatFragment }
        }
    }

    @Test
    fun callerRecreatedBeforeTheServerAnswersGoesOnWithTheCall() {
        AppHost().use { host ->
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            val main = openDirectWithLaura(host)
            // The server is slow to answer: the screen turns before the new call comes back
            synchronized(ChatServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(host.server)) {
                tap(main, R.id.action_video_call)
                // Running the pending transactions attaches the call fragment first, so recreate()
                // saves it with the activity.
                main.supportFragmentManager.executePendingTransactions()
                main.recreate()
            }
            val callId = laura.await(MessageType.NewVideoCall.value).getJSONObject("AuxData").getString("callId")
            laura.send(MessageType.VideoCallUpdate.value, update(callId, 1))
            assertEquals("offer", sdpType(laura.await(MessageType.VideoCallRtcSignaling.value) { signaling(it) == 0 }))
            // The recreated activity's call screen keeps the call going, and after the peer's
            // status 1 and the offer it shows the configuration label.
            host.waitUntil("the accepted call") { label(host.top as MainActivity) == host.app.getString(R.string.video_call_configuration) }
        }
    }

    @Test
    fun runningCallKeepsItsVideoWhenRecreatedAndItsHeartbeatAfterTheAppComesBack() {
        AppHost().use { host ->
            val laura = Peer(host, "LBIANCHI", "LAURA1")
            tap(openDirectWithLaura(host), R.id.action_video_call)
            val callId = laura.await(MessageType.NewVideoCall.value).getJSONObject("AuxData").getString("callId")
            laura.send(MessageType.VideoCallUpdate.value, update(callId, 1))
            laura.await(MessageType.VideoCallRtcSignaling.value) { signaling(it) == 0 }
            laura.send(MessageType.VideoCallRtcSignaling.value, rtc(callId, 1, sdp("answer")))
            host.waitUntil("the running call") { label(host.top as MainActivity) == "Connected" }

            // Rotated, the new screen's preview gets the camera
            host.top!!.recreate()
            host.pump()
            val main = host.top as MainActivity
            // VideoTrack keeps its sinks in a private set, read here by reflection to check that
            // the new activity's preview view receives the local camera track.
            val sinks = VideoTrack::class.java.getDeclaredField("sinks").apply { isAccessible = true }
            assertTrue((sinks.get(RtcManager.sharedInstance.localVideoTrack) as Set<*>).contains(view<View>(main, R.id.localVideoView)))

            // Away from the app past a heartbeat, then back: heartbeats keep the call alive again
            host.home()
            // The app is away for 11000 ms, longer than the heartbeat interval. After returning,
            // the short-timeout helper checks that heartbeats started again.
            pause(11_000)
            host.returnToApp()
            outlastShortTimeout(host)
            assertEquals("Connected", call(main)?.let { label(main) })
        }
    }
}
