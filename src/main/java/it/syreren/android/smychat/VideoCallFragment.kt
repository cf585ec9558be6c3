/*
 * Runs one side of a one-to-one video call. In Caller mode it creates the call on the realtime
 * server and waits; in Target mode it shows the incoming call and lets the user answer. Call state
 * arrives through a VideoCallUpdate observer, is stored in currentVideoCall, and drives both
 * refreshFields and the next WebRTC step. Negotiation goes through the shared RtcManager: an
 * Accepted status makes the caller send an offer, the target answers in rtcManagerDidReceiveOffer,
 * and ICE candidates are relayed as signaling messages tagged with the call id. A heartbeat timer
 * and an elapsed-time timer reschedule themselves only while AppDelegate.isVideoCalling is true.
 */
package it.syreren.android.smychat

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.privezo.alto.AltoFragment
import com.privezo.alto.AltoUtil
import com.privezo.alto.CircleImageView
import com.squareup.picasso.Picasso

import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeObserver
import it.syreren.android.smychat.rtcManager.RtcManager
import it.syreren.android.smychat.rtcManager.RtcSignalingMessage
import it.syreren.android.smychat.syreren.VideoCall
import it.syreren.android.smychat.soundManager.SoundManager
import it.syreren.android.smychat.webSocketManager.WebSocketManager

import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap
import java.util.UUID

import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

/**
 * Registers itself as the RtcManager listener through a WeakReference in setupFragment, so
 * RtcManager holds no strong reference to this fragment.
 */
class VideoCallFragment : AltoFragment(), RtcManager.RtcManagerListener {
    // Views
    private lateinit var rootView : View
    private lateinit var lblMessage : TextView
    private lateinit var imgAvatar : CircleImageView
    private lateinit var localVideoView: SurfaceViewRenderer
    private lateinit var remoteVideoView: SurfaceViewRenderer
    private lateinit var lblElapsedTime : TextView

    private lateinit var btnAnswer : ImageButton
    private lateinit var btnDrop : ImageButton

    private lateinit var auxButtonsView: ViewGroup
    private lateinit var btnToggleMic : ImageButton
    private lateinit var btnToggleCamera : ImageButton
    private lateinit var btnSwapCamera : ImageButton
    private lateinit var btnToggleHeadphone : ImageButton

    /**
     * Milliseconds between heartbeats: 10000 gives one heartbeat every 10 seconds. Only the caller
     * starts this timer, and only once its call exists.
     */
    private val VIDEO_CALL_HEART_BEAT_TIME = 10000L
    /**
     * Both managers come from shared instances, so a fragment recreated with the screen keeps the
     * same RTC session and observer registry as the one it replaces.
     */
    private var realtimeManager = RealtimeManager.getSharedInstance()
    private var rtcManager = RtcManager.getSharedInstance()

    enum class VideoCallMode(val value: Int) {
        Caller(0),
        Target(1)
    }

    /**
     * Keys this fragment's observer registrations. It is generated on a fresh setup and restored
     * from the snapshot, so removeAllObservers always targets the same registrations that
     * addObserver made.
     */
    private lateinit var realtimeObserverSenderId : String
    /**
     * currentMode and targetUserId are lateinit and must be assigned before setupFragment runs.
     * onSaveInstanceState reads both, so they need values in either mode.
     */
    lateinit var currentMode: VideoCallMode
    lateinit var targetUserId : String
    /**
     * For the caller this stays null until newVideoCall returns. The target needs it set before
     * answering, because acceptCall, rtcCall, rtcAnswer and the ICE handler dereference it with
     * !!.
     */
    var currentVideoCall: VideoCall? = null

    /**
     * Ignores errors and payloads that lack a VideoCall. Each valid update replaces the stored
     * call and refreshes the screen before acting on the status. When the target sees Accepted
     * with a client id different from this WebSocket client, the call was accepted by another
     * client, so this screen tears down and leaves. Closed ends the call in both modes.
     */
    var videoCallUpdateEventBlock : (error: RealtimeObserver.ObserverError?, data: HashMap<String, Any?>?) -> (Unit) = {error, data ->
        if (error == null && data != null) {
            val currentVideoCall = data["videoCall"] as? VideoCall
            if (currentVideoCall != null) {
                this.currentVideoCall = currentVideoCall
                refreshFields()
                when (currentVideoCall.status) {
                    VideoCall.CallStatus.Accepted -> {
                        if (currentMode == VideoCallMode.Caller) {
                            // Accepted can arrive more than once. The first update finds the
                            // connection STABLE, or missing, since null differs from
                            // HAVE_LOCAL_OFFER, and so sends the offer. A later update during
                            // negotiation finds HAVE_LOCAL_OFFER and does not offer again.
                            if (rtcManager.peerConnection?.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                                rtcCall()
                            }
                        } else if (currentMode == VideoCallMode.Target && currentVideoCall.targetClientId != WebSocketManager.getSharedInstance().clientUuid) {
                            closeCall()
                            popFragment(null)
                        }
                    }
                    VideoCall.CallStatus.Closed -> {
                        closeCall()
                        popFragment(null)
                    }
                    else -> {}
                }
            }
        }
    }

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu runs, which sets the title and empties the menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_video_call, null)
        lblMessage = rootView.findViewById(R.id.lblMessage)
        imgAvatar = rootView.findViewById(R.id.imgAvatar)
        localVideoView = rootView.findViewById(R.id.localVideoView)
        remoteVideoView = rootView.findViewById(R.id.remoteVideoView)
        btnAnswer = rootView.findViewById(R.id.btnAnswer)
        btnDrop = rootView.findViewById(R.id.btnDrop)
        lblElapsedTime = rootView.findViewById(R.id.lblElapsedTime)
        auxButtonsView = rootView.findViewById(R.id.auxButtonsView)
        btnToggleMic = rootView.findViewById(R.id.btnToggleMic)
        btnToggleCamera = rootView.findViewById(R.id.btnToggleCamera)
        btnSwapCamera = rootView.findViewById(R.id.btnSwapCamera)
        btnToggleHeadphone = rootView.findViewById(R.id.btnToggleHeadphone)

        // Aux Buttons
        val swapDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_sync_alt)
        swapDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        btnSwapCamera.setImageDrawable(swapDrawable)

        // Both renderers are SurfaceViews, whose surfaces ignore normal view ordering. This keeps
        // the small local preview drawn above the full remote video.
        localVideoView.setZOrderOnTop(true)
        remoteVideoView.setZOrderOnTop(false)

        // Actions
        btnAnswer.setOnClickListener {
            // The target starts capturing only when it answers. This matches the restore rule in
            // setupFragment, where the target captures only after leaving Offer.
            rtcManager.startCaptureLocalVideo(requireContext(), localVideoView)
            acceptCall()
        }
        // Reports Closed to the server only if a call exists. Local teardown and leaving the
        // screen happen either way.
        btnDrop.setOnClickListener {
            val currentVideoCall = this.currentVideoCall
            if (currentVideoCall != null) {
                realtimeManager.updateVideoCall(currentVideoCall.callId, VideoCall.CallStatus.Closed, null)
            }
            closeCall()
            popFragment(null)
        }
        btnToggleMic.setOnClickListener {
            rtcManager.toggleMic()
            refreshFields()
        }
        btnToggleCamera.setOnClickListener {
            rtcManager.toggleCamera()
            refreshFields()
        }
        btnSwapCamera.setOnClickListener {
            rtcManager.swapCamera(context!!, localVideoView)
        }
        btnToggleHeadphone.setOnClickListener {
            val sharedSoundManager = SoundManager.getSharedInstance()
            // Flips the loudspeaker by reading its current state and passing the negation.
            sharedSoundManager.enableLoudspeaker(context!!, SoundManager.getSharedInstance().isLoudspeakerEnabled(context!!).not())
            refreshFields()
        }

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        setTitle(getString(R.string.video_call_fragment_title), null)
        // Clears any menu items so this screen shows only the title.
        menu.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }
    //endregion

    //region Setup
    override fun setupFragment(savedInstanceState: Bundle?) {
        // A null bundle means a fresh start. Otherwise the state is read back from the snapshot
        // that onSaveInstanceState stored in AppDelegate.
        if (savedInstanceState == null) {
            realtimeObserverSenderId = UUID.randomUUID().toString()
            // setupRtc must come first because both renderers are initialised with its rootEglBase
            // context.
            rtcManager.setupRtc(requireContext())
            localVideoView.init(rtcManager.rootEglBase.eglBaseContext, null)
            remoteVideoView.init(rtcManager.rootEglBase.eglBaseContext, null)
            if (currentMode == VideoCallMode.Caller) {
                // The caller starts its preview before creating the call, so its own video shows
                // while the call rings.
                rtcManager.startCaptureLocalVideo(getApplicationContext()!!, localVideoView)
                createCall()
            }
        } else {
            // The cast to Bundle throws if onSaveInstanceState stored no snapshot. The entry is
            // cleared after reading so a later recreation cannot reuse it.
            val snapshot = AppDelegate.getInstance().snapshot["VideoCallFragment"] as Bundle
            realtimeObserverSenderId = snapshot["realtimeObserverSenderId"] as String
            currentMode = snapshot["currentMode"] as VideoCallMode
            targetUserId = snapshot["targetUserId"] as String
            // Null when the fragment was saved before the server returned the caller's new call.
            currentVideoCall = snapshot["currentVideoCall"] as VideoCall?
            AppDelegate.getInstance().snapshot["VideoCallFragment"] = null
            // The recreated renderers share the RtcManager EGL context too, and the running capture
            // feeds the new local preview: the caller's from the start, the target's once answered.
            localVideoView.init(rtcManager.rootEglBase.eglBaseContext, null)
            remoteVideoView.init(rtcManager.rootEglBase.eglBaseContext, null)
            // Example: a target saved while ringing has status Offer and does not capture; one
            // saved after answering has Accepted and resumes capture. A null call also differs
            // from Offer, so it captures too.
            if (currentMode == VideoCallMode.Caller || currentVideoCall?.status != VideoCall.CallStatus.Offer) {
                rtcManager.startCaptureLocalVideo(requireContext(), localVideoView)
            }
        }
        rtcManager.listener = WeakReference(this)

        refreshFields()
        startRefreshElapsedTimeTimer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val snapshot = Bundle()
        // The enum is Serializable, and putSerializable also needs VideoCall to be Serializable.
        snapshot.putSerializable("realtimeObserverSenderId", realtimeObserverSenderId)
        snapshot.putSerializable("currentMode", currentMode)
        snapshot.putString("targetUserId", targetUserId)
        snapshot.putSerializable("currentVideoCall", currentVideoCall)
        AppDelegate.getInstance().snapshot["VideoCallFragment"] = snapshot
    }

    override fun onStart() {
        super.onStart()

        // isVideoCalling gates both self-rescheduling timers. Clearing it in onStop ends their
        // chains after the next tick, so both start again here; the heartbeat once the caller's
        // call exists.
        AppDelegate.getInstance().isVideoCalling = true
        // Observers live only between onStart and onStop, so updates are handled only while the
        // screen is started.
        addRealtimeObservers()
        startRefreshElapsedTimeTimer()
        if (currentMode == VideoCallMode.Caller && currentVideoCall != null) {
            startVideoCallHeartbeatTimer()
        }
        // The loudspeaker is on while the call screen is started and is turned off in onStop.
        SoundManager.getSharedInstance().enableLoudspeaker(context!!, true)
    }

    override fun onStop() {
        super.onStop()

        AppDelegate.getInstance().isVideoCalling = false
        removeRealtimeObservers()
        SoundManager.getSharedInstance().enableLoudspeaker(context!!, false)
    }

    override fun shouldBack(): Boolean {
        // Unlike the drop button, going back sends no Closed status; it only stops capture and the
        // peer connection before allowing navigation.
        closeCall()
        return true
    }

    private fun addRealtimeObservers() {
        realtimeManager.addObserver(realtimeObserverSenderId, RealtimeManager.RealtimeEventType.VideoCallUpdate, videoCallUpdateEventBlock)
    }

    private fun removeRealtimeObservers() {
        realtimeManager.removeAllObservers(realtimeObserverSenderId)
    }
    //endregion

    //region Business & actions
    fun createCall() {
        // On success, stores the call and starts the heartbeat. On failure, if still attached, it
        // stops the preview, shows the server's error or a generic message, and leaves the screen.
        realtimeManager.newVideoCall(targetUserId) { currentVideoCall: VideoCall?, error: RealtimeManager.NewVideoCallError? ->
            if (currentVideoCall != null) {
                this.currentVideoCall = currentVideoCall
                // A fragment replaced meanwhile by the screen's recreation is detached: it
                // refreshes nothing, but its heartbeats still keep the call alive.
                if (isAdded) refreshFields()
                startVideoCallHeartbeatTimer()
            } else if (isAdded) {
                rtcManager.stopCaptureLocalVideo(localVideoView)
                refreshFields()
                val errorMessage = if (error != null) {
                    error.errorDescription(context!!)
                } else {
                    getString(R.string.error_new_video_call_generic)
                }
                AltoUtil.showWarning(context!!, errorMessage)
                popFragment(null)
            }
        }
    }

    fun acceptCall() {
        // Sends Accepted for the current call. The returned call replaces the stored one, and a
        // null result only shows a toast; the screen stays open.
        realtimeManager.updateVideoCall(currentVideoCall!!.callId, VideoCall.CallStatus.Accepted)  { currentVideoCall: VideoCall? ->
            if (currentVideoCall != null) {
                this.currentVideoCall = currentVideoCall
                refreshFields()
            } else {
                AltoUtil.showToast(context!!, getString(R.string.error_new_video_call_generic))
            }
        }
    }

    fun rtcCall() {
        // The description is wrapped twice: {type, sdp} becomes a string that is stored under
        // "sdp" in the message body, e.g. {"sdp":"{\"type\":\"offer\",\"sdp\":\"...\"}"}. With a
        // null description, org.json's put drops both keys, leaving an empty inner object.
        rtcManager.offerConnection { description: SessionDescription? ->
            val sessionDescription = JSONObject()
            sessionDescription.put("type",description?.type?.canonicalForm())
            sessionDescription.put("sdp", description?.description)

            val body = JSONObject()
            body.put("sdp",sessionDescription.toString())
            val message = RtcSignalingMessage.init(RtcSignalingMessage.MessageType.Offer, currentVideoCall!!.callId, body)
            rtcManager.sendRtcSignalingMessage(message)
        }
    }

    /**
     * Reachable from drop, back, Closed updates, foreign acceptance and connection stop. It closes
     * the connection unless it is already CLOSED. A null peerConnection compares unequal to
     * CLOSED, so closeConnection still runs.
     */
    fun closeCall() {
        rtcManager.stopCaptureLocalVideo(localVideoView)
        if (rtcManager.peerConnection?.connectionState() != PeerConnection.PeerConnectionState.CLOSED) {
            rtcManager.closeConnection()
        }
    }

    fun rtcAnswer() {
        // Uses the same nested {type, sdp} format as rtcCall, with the Answer message type.
        rtcManager.answer { description: SessionDescription? ->
            val sessionDescription = JSONObject()
            sessionDescription.put("type", description?.type?.canonicalForm())
            sessionDescription.put("sdp", description?.description)

            val body = JSONObject()
            body.put("sdp", sessionDescription.toString())

            val message = RtcSignalingMessage.init(RtcSignalingMessage.MessageType.Answer, currentVideoCall!!.callId, body)
            rtcManager.sendRtcSignalingMessage(message)
        }
    }

    /**
     * Builds the status line from status and mode: the callee's or caller's name during Offer,
     * configuring once Accepted, connected once Running, and empty for any other status or with no
     * call. It also sets visibility for buttons and the preview, and refreshes the toggle icons
     * from current mic, camera and speaker state.
     */
    fun refreshFields() {
        val currentVideoCall = this.currentVideoCall
        val message = if (currentVideoCall != null) {
            when (currentVideoCall.status) {
                VideoCall.CallStatus.Offer -> {
                    if (currentMode == VideoCallMode.Caller) {
                        // "#USER#" in the string resource is replaced with the other party's full
                        // name.
                        val value = getString(R.string.video_call_you_calling_x).replace("#USER#", currentVideoCall.target.fullName)
                        val url = currentVideoCall.target.avatarThumbnailUrl ?: "http://www.google.com"
                        Picasso.get().load(url).placeholder(R.drawable.picture_placeholder).into(imgAvatar)
                        value
                    } else if (currentMode == VideoCallMode.Target) {
                        val value = getString(R.string.video_call_x_calling_you).replace("#USER#", currentVideoCall.caller.fullName)
                        val url = currentVideoCall.caller.avatarThumbnailUrl ?: "http://www.google.com"
                        Picasso.get().load(url).placeholder(R.drawable.avatar_placeholder).into(imgAvatar)
                       value
                    } else {
                         ""
                    }
                }
                VideoCall.CallStatus.Accepted -> {
                    // The avatar is hidden from Accepted onward so the video can take its place.
                    imgAvatar.visibility = View.GONE
                    getString(R.string.video_call_configuration)
                }
                VideoCall.CallStatus.Running -> {
                    imgAvatar.visibility = View.GONE
                    getString(R.string.video_call_connected)
                }
                else -> { ""}
            }
        } else {
             ""
        }
        lblMessage.text = message

        // Answer shows only for a target whose call is still ringing (Offer).
        btnAnswer.visibility = if (currentVideoCall != null && currentMode == VideoCallMode.Target && currentVideoCall.status == VideoCall.CallStatus.Offer) View.VISIBLE else View.GONE
        btnDrop.visibility = if (currentVideoCall != null) View.VISIBLE else View.GONE
        lblElapsedTime.visibility = View.VISIBLE
        // INVISIBLE keeps the aux row's layout space, so the layout does not shift when the call
        // appears.
        auxButtonsView.visibility = if (currentVideoCall != null) View.VISIBLE else View.INVISIBLE

        // The preview needs a call and the camera on. The target also hides it while the call is
        // still in Offer, since capture starts only on answer.
        localVideoView.visibility = if (currentVideoCall != null && rtcManager.isCameraOn()) {
            if (currentMode == VideoCallMode.Caller) {
                if (currentVideoCall.status != VideoCall.CallStatus.Running) View.VISIBLE else View.VISIBLE
            } else{
                if (currentVideoCall.status != VideoCall.CallStatus.Offer) View.VISIBLE else View.INVISIBLE
            }
        } else{
            View.INVISIBLE
        }

        val micDrawable = ContextCompat.getDrawable(requireContext(), if (rtcManager.isMicMuted()) R.drawable.ic_microphone_slash else R.drawable.ic_microphone)
        micDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        btnToggleMic.setImageDrawable(micDrawable)

        val cameraDrawable = ContextCompat.getDrawable(requireContext(), if (rtcManager.isCameraOn()) R.drawable.ic_video else R.drawable.ic_pause_circle)
        cameraDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        btnToggleCamera.setImageDrawable(cameraDrawable)

        // Speaker on shows the headphones icon and speaker off shows the bullhorn.
        val headphoneDrawable = ContextCompat.getDrawable(requireContext(), if (SoundManager.getSharedInstance().isLoudspeakerEnabled(context!!)) R.drawable.ic_headphones else R.drawable.ic_bullhorn)
        headphoneDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        btnToggleHeadphone.setImageDrawable(headphoneDrawable)
    }
    //endregion

    private fun startVideoCallHeartbeatTimer() {
        // Every 10 s, sends a heartbeat when a call exists, then reschedules while isVideoCalling
        // is true. Clearing the flag ends the chain after the next tick.
        AltoUtil.delayRunnable({
            val currentVideoCall = this.currentVideoCall
            if (currentVideoCall != null) {
                realtimeManager.videoCallHeartbeat(currentVideoCall.callId)
            }
            if (AppDelegate.getInstance().isVideoCalling) {
                startVideoCallHeartbeatTimer()
            }
        }, VIDEO_CALL_HEART_BEAT_TIME)
    }

    private fun startRefreshElapsedTimeTimer() {
        // Ticks every 500 ms, updating the elapsed time once a call exists, and reschedules under
        // the same flag as the heartbeat.
        AltoUtil.delayRunnable({
            if (currentVideoCall != null) {
                refreshElaspedTime()
            }
            if (AppDelegate.getInstance().isVideoCalling) {
                startRefreshElapsedTimeTimer()
            }
        }, 500)
    }

    /**
     * Shows elapsed time only for Accepted or Running calls that have a start timestamp; otherwise
     * it clears the label. Example: a start 65000 ms before now passes 65000 to
     * formattedElapsedTime.
     */
    private fun refreshElaspedTime() {
        val currentVideoCall = this.currentVideoCall
        if (currentVideoCall != null && (currentVideoCall.status == VideoCall.CallStatus.Accepted || currentVideoCall.status == VideoCall.CallStatus.Running)) {
            val startTimestamp = currentVideoCall.startTimestamp
            if (startTimestamp != null) {
                val nowDate = Date()
                val elapsedTime = nowDate.time - startTimestamp.time
                lblElapsedTime.text = AltoUtil.formattedElapsedTime(elapsedTime)
                return
            }
        }
        lblElapsedTime.text = null
    }

    //region RTCManagerListener
    override fun rtcManagerDidReceiveOffer() {
        // Only the target receives offers, since only the caller sends them from rtcCall, so
        // receiving one means it is time to answer.
        rtcAnswer()
    }

    override fun rtcManagerDidReceiveAnswer() {
    }

    override fun rtcManagerDidFoundNewIceCandidate(iceCandidate: IceCandidate?) {
        if (iceCandidate != null) {
            // The keys "label", "id" and "candidate" carry the candidate's m-line index, mid and
            // SDP line for the peer to rebuild it.
            val body = JSONObject()
            body.put("label", iceCandidate.sdpMLineIndex)
            body.put("id", iceCandidate.sdpMid)
            body.put("candidate", iceCandidate.sdp)
            val message = RtcSignalingMessage.init(RtcSignalingMessage.MessageType.IceCandidate, currentVideoCall!!.callId, body)
            rtcManager.sendRtcSignalingMessage(message)
        }
    }

    override fun rtcManagerDidReceiveRemoteStream(stream: MediaStream?) {
        if (stream != null) {
            // All remote audio tracks are enabled, but only the first video track is rendered into
            // the remote view.
            stream.audioTracks.forEach {
                it.setEnabled(true)
            }
            stream.videoTracks.firstOrNull()?.addSink(remoteVideoView)
        }
    }

    override fun rtcManagerDidStartConnection() {
        val currentVideoCall = this.currentVideoCall
        if (currentVideoCall != null) {
            // Reporting Running makes the next update switch the label to connected and keeps the
            // elapsed timer counting.
            realtimeManager.updateVideoCall(currentVideoCall.callId, VideoCall.CallStatus.Running, null)
        }
    }

    override fun rtcManagerDidStopConnection() {
        // A dropped connection tears down locally only. It neither notifies the server nor leaves
        // the screen.
        closeCall()
    }

    override fun rtcManagerDidRemoveIceCandidates(iceCandidates: Array<out IceCandidate>?) {
    }
    //endregion
}
