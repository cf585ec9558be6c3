// Stand-in for WebRTC's capturer observer: where a capturer would deliver frames.
package org.webrtc;

public interface CapturerObserver {
}
