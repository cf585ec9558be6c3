// Stand-in for WebRTC's RTP receiver: handed with each remote track, nothing to read.
package org.webrtc;

public class RtpReceiver {
    RtpReceiver() {
    }
}
