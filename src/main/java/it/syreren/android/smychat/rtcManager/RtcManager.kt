/*
 * Sets up and runs one WebRTC video call on a shared instance, and passes session descriptions and
 * ICE candidates between the local peer connection and signaling messages. setupRtc must run
 * first, because the factory, EGL context and offer constraints are lateinit and the connection,
 * tracks and capturer are all created there. offerConnection and answer create a local description
 * and hand it to a completion block. handleReceivedMessage applies remote descriptions and
 * candidates from incoming signaling messages. Connection events go to a weakly held listener, and
 * sendRtcSignalingMessage wraps an outgoing signaling message for the realtime manager.
 */
package it.syreren.android.smychat.rtcManager

import android.content.Context
import android.util.Log

import com.privezo.alto.AltoUtil

import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeMessage

import java.lang.ref.WeakReference

import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

/**
 * All call state sits in fields of the instance reached through sharedInstance, so each setupRtc
 * on it replaces the previous call's connection, tracks and capturer.
 */
class RtcManager {
    companion object {
        val sharedInstance: RtcManager = RtcManager()
        /**
         * The property sharedInstance already has the JVM getter name getSharedInstance, so this
         * function is renamed to sharedInstance to avoid a clash between two JVM signatures.
         */
        @JvmName("sharedInstance") fun getSharedInstance() = sharedInstance
        /**
         * Decides which facing findVideoCapturer matches. With true, only front-facing cameras
         * qualify, so a device with only back cameras gets no capturer and no video track.
         */
        private val IS_FRONT_CAMERA_BY_DEFAULT = true
        private val LOCAL_VIDEO_WIDTH = 720
        private val LOCAL_VIDEO_HEIGHT = 720
        private val LOCAL_VIDEO_FPS = 30
    }

    /**
     * Stays null until setupRtc runs. closeConnection does not clear it, so after a close it still
     * points at a closed connection.
     */
    var peerConnection: PeerConnection? = null
    /**
     * Set only in setupRtc. Reading it earlier throws UninitializedPropertyAccessException, so
     * setupRtc checks isInitialized before it frees an earlier factory.
     */
    lateinit var peerConnectionFactory: PeerConnectionFactory
    /**
     * Shared EGL context for the codec factories and the capture texture helper. It is released
     * only after the factory that uses it has been disposed.
     */
    lateinit var rootEglBase: EglBase
    /**
     * Used only by offerConnection. answer passes fresh empty constraints instead.
     */
    private lateinit var mediaConstraints: MediaConstraints
    var localAudioTrack: AudioTrack? = null
    var localVideoTrack: VideoTrack? = null
    /**
     * Null when findVideoCapturer finds no camera with the chosen facing. The capture, toggle and
     * swap methods then do nothing.
     */
    var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    fun setupRtc(context: Context) {
        // The previous call's connection, camera, tracks, factory and EGL context are freed before
        // this call makes its own.
        peerConnection?.dispose()
        videoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localAudioTrack?.dispose()
        localVideoTrack?.dispose()
        // The factory and rootEglBase are first set in the same setupRtc call, so checking one of
        // them decides whether both are released.
        if (this::peerConnectionFactory.isInitialized) {
            peerConnectionFactory.dispose()
            rootEglBase.release()
        }

        val initializationOptions = PeerConnectionFactory
            .InitializationOptions.builder(context)
            .createInitializationOptions()
        // The library's global initialization has to happen before any factory builder is used.
        PeerConnectionFactory.initialize(initializationOptions)

        peerConnectionFactory = PeerConnectionFactory
            .builder()
            .createPeerConnectionFactory()

        rootEglBase = EglBase.create()

        val options = PeerConnectionFactory.Options()
        // Both codec factories hold rootEglBase's context, which is why the factory built from
        // them is disposed before rootEglBase is released at the top of a later call.
        val videoEncoderFactory = DefaultVideoEncoderFactory(
            rootEglBase.eglBaseContext,
            /* enableIntelVp8Encoder */ true,
            /* enableH264HighProfile */ true
        )
        val videoDecoderFactory = DefaultVideoDecoderFactory(rootEglBase.eglBaseContext)
        Log.i("SmyChat", videoEncoderFactory.supportedCodecs.toString())

        // This rebuilds the factory with the EGL-backed codec factories, freeing the first one.
        // Every track and the peer connection below use this instance.
        peerConnectionFactory.dispose()
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(videoEncoderFactory)
            .setVideoDecoderFactory(videoDecoderFactory)
            .createPeerConnectionFactory()

        // Holds one STUN entry and one TURN entry. The TURN entry lists six URLs covering UDP, TCP
        // and TLS ("turns") on several ports, and its username and password apply to every URL in
        // it.
        val iceServers = mutableListOf<PeerConnection.IceServer>()

        val stunUrls = listOf("stun:eu-turn7.xirsys.com")
        iceServers.add(PeerConnection.IceServer.builder(stunUrls).createIceServer())

        val turnUrls = listOf("turn:eu-turn7.xirsys.com:80?transport=udp",
            "turn:eu-turn7.xirsys.com:3478?transport=udp",
            "turn:eu-turn7.xirsys.com:80?transport=tcp",
            "turn:eu-turn7.xirsys.com:3478?transport=tcp",
            "turns:eu-turn7.xirsys.com:443?transport=tcp",
            "turns:eu-turn7.xirsys.com:5349?transport=tcp")
        iceServers.add(PeerConnection.IceServer.builder(turnUrls)
            .setUsername("TURN_USERNAME_PLACEHOLDER")
            .setPassword("TURN_PASSWORD_PLACEHOLDER")
            .createIceServer())

        // The OfferToReceive keys make the offer ask to receive both audio and video, even when no
        // local video track could be made.
        mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        mediaConstraints.optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        // WebRTC calls this observer on its own thread. Only onAddStream is wrapped in
        // AltoUtil.executeOnMain; the other listener calls run on the thread that invokes the
        // observer.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(iceCandidate: IceCandidate?) {
                // A null candidate is dropped. Each non-null local candidate goes to the listener,
                // which can send it to the other peer.
                iceCandidate?.let {
                    Log.i("SmyChat", "Local Ice Candidate")
                    listener?.get()?.rtcManagerDidFoundNewIceCandidate(it)
                }
            }

            override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>?) {
                iceCandidates?.let {
                    listener?.get()?.rtcManagerDidRemoveIceCandidates(it)
                }
            }

            override fun onAddStream(stream: MediaStream) {
                AltoUtil.executeOnMain {
                    listener?.get()?.rtcManagerDidReceiveRemoteStream(stream)
                }
            }

            override fun onSignalingChange(newState: PeerConnection.SignalingState?) {

            }

            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {

            }

            override fun onRemoveStream(stream: MediaStream?) {

            }

            override fun onDataChannel(dataChannel: DataChannel?) {

            }

            override fun onRenegotiationNeeded() {

            }

            // ICE CONNECTED reports a start and returns; DISCONNECTED reports a stop. FAILED,
            // CLOSED and the other states notify nothing.
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    listener?.get()?.rtcManagerDidStartConnection()
                    return
                }

                if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    listener?.get()?.rtcManagerDidStopConnection()
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {

            }

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {

            }
        })


        createLocalStream(context)
    }

    /**
     * Needs the factory and rootEglBase from setupRtc. If peerConnection is null, the tracks are
     * created but added to nothing.
     */
    fun createLocalStream(context: Context) {
        localAudioTrack = createAudioTrack()
        localVideoTrack = createVideoTrack(context)
        // Both tracks use the same stream id, so the remote side receives them grouped in one
        // MediaStream. Without a camera only the audio track is added.
        peerConnection?.addTrack(localAudioTrack, listOf("stream0"))
        localVideoTrack?.let { peerConnection?.addTrack(it, listOf("stream0")) }
    }

    /**
     * Uses default audio constraints. The !! makes a null track from the factory throw instead of
     * being stored.
     */
    private fun createAudioTrack(): AudioTrack {
        val audioMediaConstraints = MediaConstraints()
        val audioSource = peerConnectionFactory.createAudioSource(audioMediaConstraints)

        return peerConnectionFactory.createAudioTrack("audio0", audioSource)!!
    }

    /**
     * Returns null when there is no suitable camera. In that case no texture helper or video
     * source is created.
     */
    private fun createVideoTrack(context: Context): VideoTrack? {
        videoCapturer = findVideoCapturer()
        if (videoCapturer == null) {
            return null
        }
        // The capturer delivers frames on this helper's thread into the video source's capturer
        // observer. The source then feeds the track returned below.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
        val videoSource = peerConnectionFactory.createVideoSource(videoCapturer!!.isScreencast)
        videoCapturer!!.initialize(surfaceTextureHelper, context, videoSource.capturerObserver)

        return peerConnectionFactory.createVideoTrack("video0", videoSource)
    }

    /**
     * Walks the camera names in enumerator order and returns a capturer for the first one with the
     * chosen facing. For example, with "0" back-facing and "1" front-facing, the default setting
     * returns the capturer for "1". Passing null means no camera events handler is attached.
     */
    private fun findVideoCapturer(): VideoCapturer? {
        val enumerator = Camera1Enumerator()
        val deviceNames = enumerator.deviceNames
        for (deviceName in deviceNames!!) {
            if (IS_FRONT_CAMERA_BY_DEFAULT && enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null)
            }
            if (!IS_FRONT_CAMERA_BY_DEFAULT && enumerator.isBackFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null)
            }
        }
        return null
    }

    /**
     * Flips the enabled flag of the existing track. The track stays added to the connection, and
     * nothing happens when no audio track exists.
     */
    fun toggleMic() {
        localAudioTrack?.setEnabled(!localAudioTrack!!.enabled())
    }

    /**
     * Also reports true when there is no audio track, since the missing value falls back to false
     * before being negated.
     */
    fun isMicMuted(): Boolean {
        return !(localAudioTrack?.enabled() ?: false)
    }

    fun toggleCamera() {
        localVideoTrack?.setEnabled(!localVideoTrack!!.enabled())
    }

    /**
     * Reports false when no video track was created, for example on a device without a matching
     * camera.
     */
    fun isCameraOn(): Boolean {
        return localVideoTrack?.enabled() ?: false
    }

    /**
     * Switches the running capturer to the next camera it knows about. There is nothing to switch
     * when the capturer is not a CameraVideoCapturer or is null.
     */
    fun swapCamera(context: Context, surfaceViewRenderer: SurfaceViewRenderer) {
        val cameraVideoCapturer = videoCapturer as? CameraVideoCapturer

        cameraVideoCapturer?.let {
            cameraVideoCapturer.switchCamera(null)
        }
    }

    /**
     * Creates an offer with mediaConstraints and sets it as the local description. Only after that
     * set succeeds does completionBlock get the same offer, ready to send. If peerConnection is
     * null, nothing is created and the block is never called.
     */
    fun offerConnection(completionBlock: (sdp: SessionDescription) -> Unit) {
        peerConnection?.let {
            it.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(sdp: SessionDescription?) {

                        }

                        override fun onSetSuccess() {
                            completionBlock(sdp)
                        }

                        override fun onCreateFailure(error: String?) {

                        }

                        override fun onSetFailure(error: String?) {

                        }
                    }, sdp)
                }

                override fun onSetSuccess() {

                }

                override fun onCreateFailure(error: String?) {

                }

                override fun onSetFailure(error: String?) {

                }
            }, mediaConstraints)
        }
    }

    /**
     * WebRTC can only answer once a remote offer is set. Here that happens in
     * handleReceivedMessage, which then calls rtcManagerDidReceiveOffer. The answer is set locally
     * before completionBlock receives it.
     */
    fun answer(completionBlock: (sdp: SessionDescription) -> Unit) {
        peerConnection?.let {
            it.createAnswer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(sdp: SessionDescription?) {

                        }

                        override fun onSetSuccess() {
                            completionBlock(sdp)
                        }

                        override fun onCreateFailure(error: String?) {

                        }

                        override fun onSetFailure(error: String?) {

                        }
                    }, sdp)
                }

                override fun onSetSuccess() {

                }

                override fun onCreateFailure(error: String?) {

                }

                override fun onSetFailure(error: String?) {

                }
            }, MediaConstraints())
        }
    }

    fun closeConnection() {
        // peerConnection is not cleared here. A closed connection cannot be reused, so a new call
        // needs setupRtc again, which frees it.
        peerConnection?.close()
    }

    /**
     * Without a camera found in setupRtc nothing is captured. The 720x720 at 30 fps is a
     * request to the capturer.
     */
    fun startCaptureLocalVideo(context: Context, surfaceViewRenderer: SurfaceViewRenderer) {
        videoCapturer?.startCapture(LOCAL_VIDEO_WIDTH, LOCAL_VIDEO_HEIGHT, LOCAL_VIDEO_FPS)
        // Mirroring changes only how this renderer draws the local preview, not the frames that
        // are sent.
        surfaceViewRenderer.setMirror(true)
        localVideoTrack?.addSink(surfaceViewRenderer)
    }

    /**
     * Stops the camera and detaches the preview. The track keeps its enabled state and stays on
     * the connection.
     */
    fun stopCaptureLocalVideo(surfaceViewRenderer: SurfaceViewRenderer) {
        videoCapturer?.stopCapture()
        localVideoTrack?.removeSink(surfaceViewRenderer)
    }

    /**
     * Dispatches on message type, and ignores a message whose data dictionary is null. For Offer,
     * Answer and Sdp, the "sdp" entry is itself a JSON string holding "type" and "sdp", such as
     * {"type":"offer","sdp":"v=0..."}. IceCandidate reads its fields directly from the dictionary,
     * and other message types are ignored.
     */
    fun handleReceivedMessage(message: RtcSignalingMessage) {
        if (message.messageType == RtcSignalingMessage.MessageType.Offer) {
            message.rtcDataDictionary?.let {
                val sdpJson = JSONObject(it["sdp"] as? String)
                // The canonical form is the lowercase name, such as "offer" or "answer", which
                // fromCanonicalForm maps to the enum value.
                val type = SessionDescription.Type.fromCanonicalForm(sdpJson.opt("type") as? String)
                val sdp = sdpJson.opt("sdp") as? String
                val remoteSessionDescription = SessionDescription(type, sdp)
                peerConnection?.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {

                    }

                    // The remote offer is now applied, so answer() can succeed from this point on.
                    override fun onSetSuccess() {
                        listener?.get()?.rtcManagerDidReceiveOffer()
                    }

                    override fun onCreateFailure(error: String?) {

                    }

                    override fun onSetFailure(error: String?) {

                    }
                }, remoteSessionDescription)
            }
            return
        }

        if (message.messageType == RtcSignalingMessage.MessageType.Answer) {
            message.rtcDataDictionary?.let {
                val sdpJson = JSONObject(it["sdp"] as? String)
                val type = SessionDescription.Type.fromCanonicalForm(sdpJson.opt("type") as? String)
                val sdp = sdpJson.opt("sdp") as? String
                val remoteSessionDescription = SessionDescription(type, sdp)
                peerConnection?.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {

                    }

                    override fun onSetSuccess() {
                        // Reported only after the remote answer is applied, which completes the
                        // offer and answer exchange on the offering side.
                        listener?.get()?.rtcManagerDidReceiveAnswer()
                    }

                    override fun onCreateFailure(error: String?) {

                    }

                    override fun onSetFailure(error: String?) {

                    }
                }, remoteSessionDescription)
            }
            return
        }

        // Applies a remote description of either type without notifying the listener.
        if (message.messageType == RtcSignalingMessage.MessageType.Sdp) {
            message.rtcDataDictionary?.let {
                val sdpJson = JSONObject(it["sdp"] as? String)
                val type = SessionDescription.Type.fromCanonicalForm(sdpJson.opt("type") as? String)
                val sdp = sdpJson.opt("sdp") as? String
                val remoteSessionDescription = SessionDescription(type, sdp)
                peerConnection?.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {

                    }

                    override fun onSetSuccess() {

                    }

                    override fun onCreateFailure(error: String?) {

                    }

                    override fun onSetFailure(error: String?) {

                    }
                }, remoteSessionDescription)
            }
            return
        }

        if (message.messageType == RtcSignalingMessage.MessageType.IceCandidate) {
            message.rtcDataDictionary?.let {
                Log.i("SmyChat", "Remote Ice Candidate")
                // Maps "id" to sdpMid, "label" to sdpMLineIndex and "candidate" to the candidate
                // line, so {"id":"0","label":0,...} targets the first media section.
                val sdpMid = it.opt("id") as? String
                val sdpMLineIndex = it.opt("label") as Int
                val candidate = it.opt("candidate") as? String
                val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)

                // WebRTC accepts a remote candidate only once a remote description is set, so
                // candidates have to arrive after the offer or answer has been handled.
                peerConnection?.addIceCandidate(iceCandidate)
            }
        }
    }

    fun sendRtcSignalingMessage(message: RtcSignalingMessage) {
        // The signaling message travels as its dictionary inside a VideoCallRtcSignaling realtime
        // message.
        val realtimeMessage = RealtimeMessage.init(RealtimeMessage.MessageType.VideoCallRtcSignaling,
                                                   message.toDictionary())
        RealtimeManager.sharedInstance.sendRealtimeMessage(realtimeMessage, null)
    }

    /**
     * The manager does not keep the listener alive. Once the listener is collected, or if none is
     * set, every event is dropped without error.
     */
    var listener: WeakReference<RtcManagerListener>? = null

    /**
     * The candidate callbacks report local candidates to pass to the other peer. The offer and
     * answer callbacks fire only after a remote description has been applied.
     */
    interface RtcManagerListener {
        fun rtcManagerDidFoundNewIceCandidate(iceCandidate: IceCandidate?)
        fun rtcManagerDidRemoveIceCandidates(iceCandidates: Array<out IceCandidate>?)
        fun rtcManagerDidReceiveOffer()
        fun rtcManagerDidReceiveAnswer()
        fun rtcManagerDidReceiveRemoteStream(stream: MediaStream?)
        fun rtcManagerDidStartConnection()
        fun rtcManagerDidStopConnection()
    }
}
