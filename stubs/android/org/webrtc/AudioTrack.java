// Stand-in for WebRTC's audio track (see MediaStreamTrack).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
