// Stand-in for a WebRTC peer connection: it writes a small plain SDP for the tracks added, and once
// both descriptions are set it reports one local ICE candidate, a remote stream and CONNECTED (ICE
// connects while the connection as a whole is still CONNECTING, as in the real engine).
// No media flows. Observer callbacks run on the engine thread (see PeerConnectionFactory.post).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    private static final AtomicLong nextSessionId = new AtomicLong(1);

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Fewer states than WebRTC's enum, which also has CHECKING, COMPLETED and FAILED.
     */
    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    /**
     * Numbered from 1 per process and used in the o= line and the candidate port, where WebRTC
     * picks a random session id.
     */
    private final long sessionId = nextSessionId.getAndIncrement();
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteStreamAdded;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    /**
     * Returns nothing and ignores streamIds, unlike WebRTC, which returns an RtpSender and ties
     * the track to those streams.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("The peer connection is closed");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer in state " + signalingState);
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        PeerConnectionFactory.post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onSetFailure("The peer connection is closed");
                return;
            }
            localDescription = description;
            // Any description is taken in any state but CLOSED and its text is ignored, while
            // WebRTC rejects one whose type doesn't fit the signaling state.
            changeSignalingState(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        PeerConnectionFactory.post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onSetFailure("The peer connection is closed");
                return;
            }
            remoteDescription = description;
            changeSignalingState(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            // One fixed remote stream with one audio and one video track is reported, once,
            // whatever the remote SDP holds, while WebRTC derives the tracks from the remote media
            // lines.
            if (!remoteStreamAdded) {
                remoteStreamAdded = true;
                MediaStream stream = new MediaStream();
                stream.audioTracks.add(new AudioTrack());
                stream.videoTracks.add(new VideoTrack());
                observer.onAddStream(stream);
                observer.onAddTrack(new RtpReceiver(), new MediaStream[] { stream });
                observer.onAddTrack(new RtpReceiver(), new MediaStream[] { stream });
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /**
     * Every candidate is ignored and reported as added, while WebRTC applies it and can fail.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    public void close() {
        signalingState = SignalingState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        PeerConnectionFactory.post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    /** Closes the connection if still open; the real one then frees its native part. */
    public void dispose() {
        if (signalingState != SignalingState.CLOSED) {
            close();
        }
    }

    private void changeSignalingState(SignalingState newState) {
        signalingState = newState;
        observer.onSignalingChange(newState);
    }

    /** Once both descriptions are set: one local host candidate, then CONNECTED. */
    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || connectionState != PeerConnectionState.NEW) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // One fixed loopback host candidate instead of gathered ones, e.g. session 3 gives port
        // 50000 + 3 = 50003.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + sessionId % 10000) + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        if (connectionState != PeerConnectionState.NEW) {
            return;
        }
        connectionState = PeerConnectionState.CONNECTING;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (connectionState == PeerConnectionState.CONNECTING) {
            connectionState = PeerConnectionState.CONNECTED;
        }
    }

    /**
     * Only an m= and an a=mid line per track, with no ICE credentials, fingerprint or codec maps
     * as in WebRTC's SDP.
     */
    private String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < localTracks.size(); i++) {
            MediaStreamTrack track = localTracks.get(i);
            if (track == null) {
                continue;
            }
            sdp.append(track instanceof VideoTrack ? "m=video 9 RTP/AVP 96\r\n" : "m=audio 9 RTP/AVP 111\r\n")
                .append("a=mid:").append(i).append("\r\na=sendrecv\r\n");
        }
        return sdp.toString();
    }
}
