// Stand-in for WebRTC's data channel: only a type here, the stand-in never opens one.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
