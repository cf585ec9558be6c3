// Stand-in for WebRTC's media track: it carries no media and keeps its enabled state.
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
